/*
 * Base for objects built from and written back to a string-keyed dictionary through
 * serializedDict().
 */
package objects;

import java.util.concurrent.ConcurrentHashMap;

public abstract class CCSerializable
{
	public CCSerializable(ConcurrentHashMap<String,Object> dict){}

	/// MARK: - Serializable

	public abstract ConcurrentHashMap<String,Object> serializedDict();
}
