/*
 * Declares two checks, availability and blocking, for a service identified by an int.
 */
package unnamed;

public interface PermissionChecker
{
	boolean isAvailable(int serviceId);

	boolean isBlocked(int serviceId);
}
