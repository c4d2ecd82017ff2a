/*
 * Describes the SShost entity to ObjectBox: its names, entity id, Java class, the twelve Property
 * objects, how to read an id and how to create a cursor. MyObjectBox registers __INSTANCE with the
 * store builder, and SShostCursor reads its property ids and id getter from the static fields
 * here. These numbers must match the schema that MyObjectBox builds.
 */
package com.velvolin.vpn.model;

import io.objectbox.EntityInfo;
import io.objectbox.Property;
import io.objectbox.internal.CursorFactory;
import io.objectbox.internal.IdGetter;

public final class SShost_ implements EntityInfo<SShost> {
    public static final String __DB_NAME = "SShost";

    /**
     * Matches the entity id 1 registered in MyObjectBox.
     */
    public static final int __ENTITY_ID = 1;

    public static final String __ENTITY_NAME = "SShost";

    public static final Class<SShost> __ENTITY_CLASS = SShost.class;

    public static final CursorFactory<SShost> __CURSOR_FACTORY = new SShostCursor.Factory();

    static final SShostIdGetter __ID_GETTER = new SShostIdGetter();

    /**
     * __INSTANCE is declared before the Property fields because Java runs static initializers from
     * top to bottom. If it were placed after them, every Property would receive null as its
     * entity.
     */
    public static final SShost_ __INSTANCE = new SShost_();

    // @formatter:off
    public static final Property<SShost> id = new Property<>(__INSTANCE, 0, 1, long.class, "id", true, "id");
    /**
     * The second argument matches the position in __ALL_PROPERTIES. The third is the property id
     * from MyObjectBox, which SShostCursor reads through .id.
     */
    public static final Property<SShost> cy_code = new Property<>(__INSTANCE, 1, 2, String.class, "cy_code");
    public static final Property<SShost> cy_title = new Property<>(__INSTANCE, 2, 3, String.class, "cy_title");
    public static final Property<SShost> rgn_title = new Property<>(__INSTANCE, 3, 4, String.class, "rgn_title");
    public static final Property<SShost> ss_title = new Property<>(__INSTANCE, 4, 5, String.class, "ss_title");
    public static final Property<SShost> ss_ip = new Property<>(__INSTANCE, 5, 6, String.class, "ss_ip");
    public static final Property<SShost> ss_pwd = new Property<>(__INSTANCE, 6, 7, String.class, "ss_pwd");
    public static final Property<SShost> ss_port = new Property<>(__INSTANCE, 7, 8, String.class, "ss_port");
    public static final Property<SShost> ss_encry = new Property<>(__INSTANCE, 8, 9, String.class, "ss_encry");
    public static final Property<SShost> ss_ping = new Property<>(__INSTANCE, 9, 10, String.class, "ss_ping");
    /**
     * ss_ping_value and ss_conn are typed as primitive long and int, matching the NOT_NULL Long
     * and Int properties in MyObjectBox.
     */
    public static final Property<SShost> ss_ping_value = new Property<>(__INSTANCE, 10, 11, long.class, "ss_ping_value");
    /**
     * This last Property sits at position 11 and holds property id 12. The array below lists all
     * twelve in position order, and getAllProperties returns that array.
     */
    public static final Property<SShost> ss_conn = new Property<>(__INSTANCE, 11, 12, int.class, "ss_conn");
    // @formatter:on

    public static final Property[] __ALL_PROPERTIES = new Property[]{
            id,
            cy_code,
            cy_title,
            rgn_title,
            ss_title,
            ss_ip,
            ss_pwd,
            ss_port,
            ss_encry,
            ss_ping,
            ss_ping_value,
            ss_conn
    };

    /**
     * The id property also serves as __ID_PROPERTY, which getIdProperty returns.
     */
    public static final Property __ID_PROPERTY = id;

    public String getEntityName() {
        return __ENTITY_NAME;
    }

    @Override
    public int getEntityId() {
        return __ENTITY_ID;
    }

    @Override
    public Class<SShost> getEntityClass() {
        return __ENTITY_CLASS;
    }

    @Override
    public String getDbName() {
        return __DB_NAME;
    }

    @Override
    public Property[] getAllProperties() {
        return __ALL_PROPERTIES;
    }

    public Property getIdProperty() {
        return __ID_PROPERTY;
    }

    @Override
    public IdGetter<SShost> getIdGetter() {
        return __ID_GETTER;
    }

    /**
     * Returns the one shared factory, so every cursor for this entity is an SShostCursor.
     */
    @Override
    public CursorFactory<SShost> getCursorFactory() {
        return __CURSOR_FACTORY;
    }

    /**
     * Reads the id directly from the entity's getId. SShostCursor.getId calls it through
     * ID_GETTER.
     */
    static final class SShostIdGetter implements IdGetter<SShost> {
        @Override
        public long getId(SShost object) {
            return object.getId();
        }
    }
}
