/*
 * Estimates an object's footprint by writing it with Java serialization into an in-memory buffer
 * and counting the resulting bytes.
 */
package objects;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class Memory {
    // Approximate size in bytes of the serialized object, -1 for null, 0 on failure
    public static final int sizeOf(Object obj) {
        if(obj == null)
            return -1;

        try (
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos)
        )
        {
            // writeObject throws NotSerializableException when the object or a field it reaches
            // isn't Serializable, which the catch turns into 0; the count also includes the stream
            // header.
            oos.writeObject(obj);
            byte[] _bytes = baos.toByteArray();
            return _bytes==null?0:_bytes.length;
        }catch(Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
