/*
 * Posts a request object as JSON to an HTTPS service function and turns the JSON reply into a
 * typed response. The request is wrapped under a "request" key and written as UTF-8. The
 * function's "<func>Result" key in the reply is renamed to "response" so Gson can fill
 * ResponseJson. Replies that are not Success, and exceptions raised inside the exchange, go to
 * ExceptionManager, and the caller then gets null.
 */
package lv.valderix.emsd.android.Communication;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import lv.valderix.emsd.android.Constants.Constants;
import lv.valderix.emsd.android.Enums.ResponseType;
import lv.valderix.emsd.android.Objects.Request;
import lv.valderix.emsd.android.Objects.RequestJson;
import lv.valderix.emsd.android.Objects.Response;
import lv.valderix.emsd.android.Objects.ResponseJson;
import lv.valderix.emsd.android.Utility.ExceptionManager;

public class Communication
{
	/**
	 * Same call, sent to Constants.WebServiceAddress.
	 */
	public static <TRequest extends Request, TResponse extends Response>
		TResponse CallService(TRequest request, String channelFunc, Type jsonResponseType)
	{
		return CallService(request, channelFunc, Constants.WebServiceAddress,
				jsonResponseType);
	}

	public static <TRequest extends Request, TResponse extends Response>
		TResponse CallService(TRequest request, String channelFunc, String webServiceAddress,
		Type jsonResponseType)
	{
		TResponse result = null;
		
		// These checks sit outside the try, so an empty address or function name throws to the
		// caller instead of being reported.
		if (TextUtils.isEmpty(webServiceAddress))
		{
			throw new IllegalArgumentException("Web service not found!");
		}
		
		if (TextUtils.isEmpty(channelFunc))
		{
			throw new IllegalArgumentException("Function not found!");
		}		

		try
		{			
			// For function PhoneDataPackageSave the URL is the address, a slash, then
			// PhoneDataPackageSave; the cast needs an https address, and any other scheme fails
			// inside the try and is reported generically.
			URL url = new URL(webServiceAddress + "/" + channelFunc);
			HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.addRequestProperty("Accept", "application/json");
			conn.addRequestProperty("Content-type", "application/json");
			
			// Post data to server.
			if (request != null)
			{
				// Gson writes the wrapper as {"request": {...}}, so the service finds the fields
				// under that key.
				RequestJson<TRequest> requestJson = new RequestJson<TRequest>();
				requestJson.request = request;
				
				Gson gsonRequest = new Gson();
				String jsonParameters = gsonRequest.toJson(requestJson);
				
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(jsonParameters);
				writer.flush();
				writer.close();
				os.close();
			}
			
			// Read response from server.
			String response = "";
			Scanner inStream = new Scanner(conn.getInputStream());
            
	        while (inStream.hasNextLine())
	        {
	        	// Lines are joined with no separator, so line breaks in the reply are dropped.
	        	response += inStream.nextLine();
	        }
	        inStream.close();
	        
	        if (!TextUtils.isEmpty(response))
	        {
	        	// For PhoneDataPackageSave the key "PhoneDataPackageSaveResult" becomes
	        	// "response"; the replace is plain text, so the same text inside values is renamed
	        	// too.
	        	String resultNameInJson = channelFunc + "Result";
	        	response = response.replace(resultNameInJson, "response");

				Gson gsonResponse = new Gson();
				
				// jsonResponseType must describe the concrete ResponseJson<TResponse>, because
				// Gson cannot recover the generic argument on its own.
				ResponseJson<TResponse> resultResponse = 
					gsonResponse.fromJson(response, jsonResponseType);
				
				if (resultResponse != null && resultResponse.response != null)
				{
					// Type defaults to Success in Response, so a reply without a Type field counts
					// as success.
					if (resultResponse.response.Type != ResponseType.Success)
					{
						ExceptionManager.HandleException(resultResponse.response.Type,
								resultResponse.response.Error);
						
						result = null;
					}
					else
					{
						result = resultResponse.response;
					}					
				}
	        }
		}
		catch (Exception ex)
		{
			ExceptionManager.HandleException(ex);
		}
		
		// Null is returned for an empty reply, a reply without the renamed key, a non-success Type
		// or a caught exception.
		return result;
    }
}
