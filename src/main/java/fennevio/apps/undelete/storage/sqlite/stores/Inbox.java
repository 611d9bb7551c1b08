package fennevio.apps.undelete.storage.sqlite.stores;

import fennevio.apps.undelete.storage.sqlite.messaging.SmsTable;

/** The keys under which a message row's values are kept: those of the SMS table's columns. */
public final class Inbox {

    /**
     * The keys are read from SmsTable each time they are asked for, so they follow its column
     * names.
     */
    public static final Keys COLUMNS = new Keys();

    private Inbox() {}

    public static final class Keys {
        private Keys() {}

        /**
         * A message row's values are stored under the SMS table's own column names.
         */
        public String getBodyKey() { return SmsTable.COLUMNS.getBodyColumn(); }

        public String getAddressKey() { return SmsTable.COLUMNS.getAddressColumn(); }

        public String getTypeKey() { return SmsTable.COLUMNS.getTypeColumn(); }

        public String getDateKey() { return SmsTable.COLUMNS.getDateColumn(); }
    }
}
