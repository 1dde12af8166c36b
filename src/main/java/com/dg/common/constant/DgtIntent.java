package com.dg.common.constant;

/**
 * Names shared with the to-do app: the operations a request carries in its "operation" extra and
 * the clouding services it names in CLOUDING_SERVICE.
 */
public interface DgtIntent {

    enum Operation {
        AUTHENTICATE("authenticate", 1),
        BACKUP("backup", 2),
        RESTORE("restore", 3),
        GET_RESTORE_FILES("get_restore_files", 4),
        SYNC_SETTINGS("sync_settings", 5),
        SYNCHRONIZE("sync", 6),
        RESET_SYNCHRONIZE("reset_sync", 7),
        PREFERENCES("preferences", 8),
        BACKUP_BEFORE_SYNC("backup_before_sync", 9),
        UPDATE_LAST_MANUAL_SYNC_DATE("update_last_manual_sync_date", 10),
        UNREGISTER_SERVICE("unregister_service", 11),
        CLEAR_TIMESTAMPS("clear_timestamps", 12),
        SYNC_BACKGROUND("sync_background", 13),
        SET_UUID("set_uuid", 14),
        FIX_INCONSISTENCES("fix_inconsistences", 15);

        private final String operationName;
        private final int operationId;

        Operation(String operationName, int operationId) {
            this.operationName = operationName;
            this.operationId = operationId;
        }

        public String getOperationName() {
            return operationName;
        }

        public int getOperationId() {
            return operationId;
        }

        /** The operation of that name, or null. */
        public static Operation operationLookup(String name) {
            for (Operation operation : values()) {
                if (operation.operationName.equals(name)) {
                    return operation;
                }
            }
            return null;
        }
    }

    enum CloudingService {
        Dropbox, FTP;

        /** The service of that name, or null for an unknown or missing name. */
        public static CloudingService serviceLookup(String name) {
            for (CloudingService service : values()) {
                if (service.name().equals(name)) {
                    return service;
                }
            }
            return null;
        }
    }
}
