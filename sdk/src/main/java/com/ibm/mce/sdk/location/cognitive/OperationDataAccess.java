/*
 * Plain table access for Operation rows, adding nothing to the base ClassAccess.
 */
package com.ibm.mce.sdk.location.cognitive;

import com.ibm.mce.sdk.util.db.DatabaseHelper;

public class OperationDataAccess extends DatabaseHelper.ClassAccess<Operation> {
    OperationDataAccess(DatabaseHelper helper) {
        super(helper, Operation.class);
    }
}
