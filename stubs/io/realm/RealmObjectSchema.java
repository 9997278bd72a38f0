// Stand-in for Realm (io.realm.RealmObjectSchema): one class of the schema a migration edits (types
// only; the in-memory store runs no migration, see RealmMigration).
package io.realm;

public abstract class RealmObjectSchema {
    public interface Function {
        void apply(DynamicRealmObject obj);
    }

    public abstract RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes);

    public abstract RealmObjectSchema addRealmListField(String fieldName, Class<?> primitiveType);

    public abstract RealmObjectSchema transform(Function function);

    public abstract boolean hasPrimaryKey();

    public abstract RealmObjectSchema removePrimaryKey();

    public abstract boolean hasField(String fieldName);

    public abstract RealmObjectSchema addPrimaryKey(String fieldName);
}
