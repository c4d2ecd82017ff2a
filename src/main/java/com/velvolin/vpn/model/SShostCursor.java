/*
 * Writes SShost objects into the ObjectBox store by passing each property value, with its numeric
 * property id, into the library's collect calls. The property ids are read once from SShost_ into
 * static fields. SShost_'s cursor factory creates this cursor for a transaction. One put spans
 * three collect calls that must run in order: the first starts the put, the second adds more
 * values, and the last finishes it and returns the stored id.
 */
package com.velvolin.vpn.model;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.internal.CursorFactory;

public final class SShostCursor extends Cursor<SShost> {

    /**
     * Cached once so getId does not have to go through SShost_ on every call.
     */
    private final static SShost_.SShostIdGetter ID_GETTER = SShost_.__ID_GETTER;

    private final static int __ID_cy_code = SShost_.cy_code.id;
    private final static int __ID_cy_title = SShost_.cy_title.id;
    private final static int __ID_rgn_title = SShost_.rgn_title.id;
    private final static int __ID_ss_title = SShost_.ss_title.id;
    private final static int __ID_ss_ip = SShost_.ss_ip.id;
    private final static int __ID_ss_pwd = SShost_.ss_pwd.id;
    private final static int __ID_ss_port = SShost_.ss_port.id;
    private final static int __ID_ss_encry = SShost_.ss_encry.id;
    private final static int __ID_ss_ping = SShost_.ss_ping.id;
    private final static int __ID_ss_ping_value = SShost_.ss_ping_value.id;
    private final static int __ID_ss_conn = SShost_.ss_conn.id;

    public SShostCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, SShost_.__INSTANCE, boxStore);
    }

    @Override
    public final long getId(SShost entity) {
        return ID_GETTER.getId(entity);
    }

    @Override
    public final long put(SShost entity) {
        String cy_code = entity.getCy_code();
        // A null string is sent with property id 0, so that slot is skipped instead of storing a
        // value.
        int __id2 = cy_code != null ? __ID_cy_code : 0;
        String cy_title = entity.getCy_title();
        int __id3 = cy_title != null ? __ID_cy_title : 0;
        String rgn_title = entity.getRgn_title();
        int __id4 = rgn_title != null ? __ID_rgn_title : 0;
        String ss_title = entity.getSs_title();
        int __id5 = ss_title != null ? __ID_ss_title : 0;

        // First batch of four strings. PUT_FLAG_FIRST starts the put, and the id argument is 0
        // here because the real id goes in the final call.
        collect400000(cursor, 0L, PUT_FLAG_FIRST, __id2, cy_code, __id3, cy_title, __id4, rgn_title, __id5, ss_title);

        String ss_ip = entity.getSs_ip();
        int __id6 = ss_ip != null ? __ID_ss_ip : 0;
        String ss_pwd = entity.getSs_pwd();
        int __id7 = ss_pwd != null ? __ID_ss_pwd : 0;
        String ss_port = entity.getSs_port();
        int __id8 = ss_port != null ? __ID_ss_port : 0;
        String ss_encry = entity.getSs_encry();
        int __id9 = ss_encry != null ? __ID_ss_encry : 0;

        // Second batch of four strings, with no flag because this call neither starts nor ends the
        // put.
        collect400000(cursor, 0L, 0, __id6, ss_ip, __id7, ss_pwd, __id8, ss_port, __id9, ss_encry);

        // The last call carries ss_ping, ss_ping_value and ss_conn together with the entity id.
        // Every unused slot gets property id 0, and PUT_FLAG_COMPLETE ends the put.
        String ss_ping = entity.getSs_ping();
        int __id10 = ss_ping != null ? __ID_ss_ping : 0;

        // 未使用的FLOAT/DOUBLE
        long id = collect313311(cursor, entity.getId(), PUT_FLAG_COMPLETE, __id10, ss_ping, 0, null, 0, null, 0, null,
                __ID_ss_ping_value, entity.getSs_ping_value(), __ID_ss_conn, entity.getSs_conn(),
                0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The id returned by the store is written back into the entity, so a new object learns its
        // assigned id and a later put of the same object targets that row.
        entity.setId(id);
        return id;
    }

    @SuppressWarnings("unused")
    static final class Factory implements CursorFactory<SShost> {
        @Override
        public Cursor<SShost> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new SShostCursor(tx, cursor, boxStore);
        }
    }
}
