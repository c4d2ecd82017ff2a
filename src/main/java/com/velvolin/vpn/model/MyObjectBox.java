/*
 * Builds the binary ObjectBox schema for one stored entity, SShost, and hands it to a
 * BoxStoreBuilder together with the SShost_ metadata instance. The store is opened elsewhere from
 * the builder() result. Every id and uid here therefore has to agree with the ids in SShost_ and
 * with any store already written to disk.
 */
package com.velvolin.vpn.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;
import io.objectbox.model.EntityFlags;
import io.objectbox.model.PropertyFlags;
import io.objectbox.model.PropertyType;

@SuppressWarnings("unused")
public class MyObjectBox {
    /**
     * Returns an unbuilt builder; the caller still has to supply the Android context and call
     * build().
     */
    public static BoxStoreBuilder builder() {
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(SShost_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // Each "last" pair records the highest id used so far with its uid. Here they repeat the
        // entity's uid and the ss_ip index uid, and since there are no relations, the relation id
        // and uid are both 0.
        modelBuilder.lastEntityId(1, 5516490480709198518L);
        modelBuilder.lastIndexId(1, 6636337457026984355L);
        modelBuilder.lastRelationId(0, 0L);

        // 实体 SShost.
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SShost");
        // The last property id, 12, and its uid are those of ss_conn, the highest-numbered
        // property below.
        entityBuilder.id(1, 5516490480709198518L).lastPropertyId(12, 5990855943790585908L);
        // The store creates objects through the no-argument constructor, which SShost declares
        // public.
        entityBuilder.flags(EntityFlags.USE_NO_ARG_CONSTRUCTOR);

        entityBuilder.property("id", PropertyType.Long).id(1, 309518474808442116L).flags(PropertyFlags.ID);

        entityBuilder.property("cy_code", PropertyType.String).id(2, 9151035720466844038L);
        entityBuilder.property("cy_title", PropertyType.String).id(3, 9059185889478075383L);
        entityBuilder.property("rgn_title", PropertyType.String).id(4, 2847520333260740366L);
        entityBuilder.property("ss_title", PropertyType.String).id(5, 8241538021546911247L);

        // ss_ip is the only indexed property, and it uses index id 1.
        entityBuilder.property("ss_ip", PropertyType.String).id(6, 2587312514689874796L).flags(PropertyFlags.INDEXED).indexId(1, 6636337457026984355L); // indexed

        entityBuilder.property("ss_pwd", PropertyType.String).id(7, 1362491909809624808L);
        entityBuilder.property("ss_port", PropertyType.String).id(8, 3687808641005944528L);
        entityBuilder.property("ss_encry", PropertyType.String).id(9, 5045232194360033449L);
        entityBuilder.property("ss_ping", PropertyType.String).id(10, 5963394400709786903L);

        // Only these two properties carry NOT_NULL, because their Java fields are a primitive long
        // and int that cannot hold null; the String properties carry no flag.
        entityBuilder.property("ss_ping_value", PropertyType.Long).id(11, 7280787999342613314L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.property("ss_conn", PropertyType.Int).id(12, 5990855943790585908L).flags(PropertyFlags.NOT_NULL);
        entityBuilder.entityDone();

        return modelBuilder.build();
    }
}
