package lv.valderix.emsd.android.Objects;

/**
 * CallService only accepts requests that extend this, so RequestJson can wrap them.
 */
public class Request
{
	// Common base type for all service requests.
}
