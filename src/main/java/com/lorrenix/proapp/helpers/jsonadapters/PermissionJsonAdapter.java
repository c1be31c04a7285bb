/*
 * Moshi adapter that reads a Permission from its raw JSON string through the enum lookup and
 * writes rawValue back.
 */
package com.lorrenix.proapp.helpers.jsonadapters;

import com.lorrenix.proapp.entities.Permission;
import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

public class PermissionJsonAdapter {

    @FromJson
    Permission deserialize(String permission) {
        return Permission.getPermissionByRawValue(permission);
    }

    @ToJson
    String serialize(Permission permission) {
        return permission.rawValue;
    }

}
