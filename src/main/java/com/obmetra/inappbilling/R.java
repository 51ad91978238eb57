package com.obmetra.inappbilling;

public final class R {
    public static final class id {
        public static final int alternate_button=0x7f0700da;
        public static final int billing_supported=0x7f0700d5;
        public static final int buy_button=0x7f0700d8;
        public static final int item_choices=0x7f0700d7;
        public static final int item_name=0x7f0700dc;
        public static final int log=0x7f0700db;
        public static final int owned_items=0x7f0700d9;
        public static final int password=0x7f070040;
        public static final int top_description=0x7f0700d6;

        public static final int inputLayout=0x7f070102;
        public static final int inputButton=0x7f070104;
        public static final int input=0x7f070103;
        public static final int last_exports_label=0x7f070105;
        public static final int last_exports_label_separator=0x7f070106;
        public static final int question=0x7f070101;
    }
    public static final class layout {
        public static final int onetimeupgrade=0x7f03001d;
        public static final int onetimeupgrade_owned_item_row=0x7f03001e;
        
        public static final int question_dialog=0x7f030022;
    }
    public static final class string {
        public static final int billing_not_supported_message=0x7f08022a;
        public static final int billing_not_supported_title=0x7f080229;
        public static final int cannot_connect_message=0x7f08022c;
        public static final int cannot_connect_title=0x7f08022b;
        public static final int inapp_learn_more=0x7f08022d;
        public static final int inapp_buy_now=0x7f080231;
        public static final int inapp_items_for_sale=0x7f08022f;
        public static final int inapp_select_item=0x7f080230;
        public static final int inapp_upgrade_title=0x7f08022e;
        public static final int inapp_items_you_own=0x7f080232;
        public static final int inapp_recent_transactions=0x7f080233;
        public static final int inapp_already_upgraded=0x7f080234;
        public static final int connection_lost_title=0x7f080235;
        public static final int connection_lost_message=0x7f080236;
    }
}
