/*
 * Re-exports string resource ids from R.string as fields of a class in this package, each holding
 * the same int id as its R.string field. These are resource identifiers rather than text: code
 * turns one into the localized string through getString on a Context or Resources. The fields are
 * independent of one another, so their grouping and order have no effect.
 */
package valrarix._engine30;

/**
 * Holds no instance state; every member is a static final int.
 */
public final class ResourceIds {
    /**
     * app_name_paid and app_name are separate ids, and nothing in this class chooses between them;
     * the same holds for howto_text1_paid and howto_text1 below.
     */
    public static final int app_name_paid = R.string.app_name_paid;
    public static final int app_name = R.string.app_name;
    public static final int description = R.string.description;
    public static final int howto_namedefault = R.string.howto_namedefault;

    /**
     * color_h, color_s, color_v and color_a are four separate ids declared together, and each one
     * is looked up on its own.
     */
    public static final int color_h = R.string.color_h;
    public static final int color_s = R.string.color_s;
    public static final int color_v = R.string.color_v;
    public static final int color_a = R.string.color_a;
    
    /**
     * The five dialog_saveload_ ids share a prefix that only groups them here. Renaming one in the
     * resource file means renaming its R.string reference here as well, or this class no longer
     * compiles.
     */
    public static final int dialog_saveload_save = R.string.dialog_saveload_save;
    public static final int dialog_saveload_load = R.string.dialog_saveload_load;
    public static final int dialog_saveload_cancel = R.string.dialog_saveload_cancel;
    public static final int dialog_saveload_empty = R.string.dialog_saveload_empty;
    public static final int dialog_saveload_title = R.string.dialog_saveload_title;
    
    public static final int howto_setforme = R.string.howto_setforme;
    public static final int pref_cameraspeed = R.string.pref_cameraspeed;
    public static final int pref_tod0 = R.string.pref_tod0;
    public static final int pref_fast_tod = R.string.pref_fast_tod;
    public static final int color_dialog_title = R.string.color_dialog_title;
    public static final int pref_cyclebytime = R.string.pref_cyclebytime;
    public static final int pref_clouddirection = R.string.pref_clouddirection;
    
    /**
     * Both min_length entries are string ids, so each int stored here is a resource id, not a
     * length.
     */
    public static final int preference_checkboxlist_min_length = R.string.preference_checkboxlist_min_length;
    public static final int preference_checkboxlist_min_length_1 = R.string.preference_checkboxlist_min_length_1;
    public static final int howto_nosupport_title = R.string.howto_nosupport_title;
    public static final int howto_nosupport = R.string.howto_nosupport;
    
    /**
     * The numbered howto_text ids are listed from 4 down to 1; their order here does not matter,
     * because each field is read by name.
     */
    public static final int howto_text4 = R.string.howto_text4;
    public static final int howto_text3 = R.string.howto_text3;
    public static final int howto_text2 = R.string.howto_text2;
        
    public static final int howto_text1_paid = R.string.howto_text1_paid;
    public static final int howto_text1 = R.string.howto_text1;
    
    public static final int howto_toast1 = R.string.howto_toast1;
    public static final int howto_toast2 = R.string.howto_toast2;
    
    public static final int pref_trafficspeed_desc = R.string.pref_trafficspeed_desc;
    public static final int pref_trafficspeed = R.string.pref_trafficspeed;
    
    public static final int upsell_visitwebpage = R.string.upsell_visitwebpage;
    public static final int upsell_close = R.string.upsell_close;
    public static final int upsell_products = R.string.upsell_products;
    
    /**
     * Most pref_ entries have a matching _desc id, and each such pair is two separate ids; the tod
     * entries run from 0 to 3.
     */
    public static final int pref_cameraspeed_desc = R.string.pref_cameraspeed_desc;
    public static final int pref_cloudcolor_desc = R.string.pref_cloudcolor_desc;
    public static final int pref_clouddirection_desc = R.string.pref_clouddirection_desc;
    public static final int pref_windspeed_desc = R.string.pref_windspeed_desc;
    public static final int pref_windspeed = R.string.pref_windspeed;
    public static final int pref_cloudcolor = R.string.pref_cloudcolor;
    public static final int pref_airplanes = R.string.pref_airplanes;
    public static final int pref_tod0_desc = R.string.pref_tod0_desc;
    public static final int pref_tod2 = R.string.pref_tod2;
    public static final int pref_tod1 = R.string.pref_tod1;
    public static final int pref_tod1_desc = R.string.pref_tod1_desc;
    public static final int pref_tod2_desc = R.string.pref_tod2_desc;
    public static final int pref_tod3_desc = R.string.pref_tod3_desc;
    public static final int pref_tod3 = R.string.pref_tod3;
    /**
     * Ids with the ringtone_, rate_ and upsell_ prefixes are mixed here with others; the prefix,
     * not the position, is what groups them.
     */
    public static final int ringtone_stop = R.string.ringtone_stop;
    public static final int ringtone_install = R.string.ringtone_install;
    public static final int howto_close = R.string.howto_close;
    
    public static final int rate_support = R.string.rate_support;
    
    public static final int ringtone_done = R.string.ringtone_done;
    public static final int upsell_title = R.string.upsell_title;
    public static final int upsell_getfull = R.string.upsell_getfull;
    public static final int howto_getdonation = R.string.howto_getdonation;
    public static final int ringtone_preview = R.string.ringtone_preview;
    
    public static final int rate_no = R.string.rate_no;
    
    /**
     * The howto_nook_ ids continue down to howto_nook_settings. Like every field here, they are
     * assigned from R.string when the class initializes.
     */
    public static final int howto_otherproducts = R.string.howto_otherproducts;
    public static final int howto_takeme = R.string.howto_takeme;
    public static final int howto_nook_how3 = R.string.howto_nook_how3;
    public static final int howto_nook_close = R.string.howto_nook_close;
    public static final int howto_nook_how1 = R.string.howto_nook_how1;
    public static final int howto_nook_takeme = R.string.howto_nook_takeme;
    public static final int howto_nook_how2 = R.string.howto_nook_how2;
    public static final int howto_nook_description = R.string.howto_nook_description;
    
    public static final int howto_nook_title = R.string.howto_nook_title;
    public static final int rate_enjoy = R.string.rate_enjoy;
    public static final int howto_title = R.string.howto_title;
    
    public static final int howto_nook_settings = R.string.howto_nook_settings;
    public static final int rate_remind = R.string.rate_remind;
}
