/*
 * Holds one lazily created value: getLazy runs the loader only while the value is null, drop
 * clears it so the next getLazy reloads, and with runs a block only when a value is held.
 */
package objects;

import objects.blocks.CCLoaderBlock;
import objects.blocks.Loader;

public class CCLoader<T> {
	
	// MARK: - Private Properties
	private T object;
	
	// MARK: - Public Methods
	public synchronized void drop() {
		object = null;
	}
	
	public synchronized T get() {
		return object;
	}
	
	public T getLazy(Loader<T> loader) {
		if (object == null) {
			synchronized (this) {
				if (object == null) {
					// If the loader returns null, the next getLazy call runs it again.
					object = loader.load();
				}
			}
		}
		return object;
	}
	
	public synchronized void with(CCLoaderBlock<T> block) {
		if (object != null) {
			block.call(object);
		}
	}
}
