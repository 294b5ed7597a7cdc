/*
 * Integer constants naming layout files, with values climbing by one in declaration order.
 */
package valrarix._engine30;

/**
 * Layout resource ids.
 */
public final class LayoutResources {
    public static final int color_picker=0x7f030000;
    public static final int customize=0x7f030001;
    /**
     * Blank final, assigned in the static block with others, so these fields aren't compile-time
     * constants and can't be switch case labels or be inlined into callers; each still keeps its
     * slot in the sequence.
     */
    public static final int howto;
    public static final int howto_landscape;
    public static final int howto_nook=0x7f030004;
    public static final int howto_nosupport;
    public static final int listpreferencewithicon_widget=0x7f030006;
    public static final int listpreferencewithicon_widget_23=0x7f030007;
    public static final int preferencecolor_layout=0x7f030008;
    public static final int preferencecolor_layout23=0x7f030009;
    public static final int preferencecolor_widget;
    public static final int preferencecolor_widget_23;
    public static final int ringtone_preview_dialog;
    public static final int testactivitylayout=0x7f03000d;
    public static final int upsell=0x7f03000e;
    public static final int upsell_landscape=0x7f03000f;
    public static final int value_slider=0x7f030010;

	static {
		
		preferencecolor_widget_23 = 0x7f03000b;
		preferencecolor_widget = 0x7f03000a;
		ringtone_preview_dialog = 0x7f03000c;
		howto = 0x7f030002; 
		  
		howto_landscape = 0x7f030003;
		howto_nosupport = 0x7f030005;
    
	}
	
	
}
