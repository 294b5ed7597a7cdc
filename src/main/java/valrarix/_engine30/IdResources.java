/*
 * Integer constants identifying views in layouts, one per view. Most are assigned inline, while a
 * group is declared blank and assigned in the static block, which makes those fields non-constant:
 * they can't be switch case labels and aren't inlined into other classes. Values don't follow
 * declaration order, so checking a new value for a clash means scanning both the inline values and
 * the static block.
 */
package valrarix._engine30;

/**
 * View id resources.
 */
public final class IdResources {
    public static final int ButtonLayoutBottom=0x7f080006;
    public static final int LinearLayout01=0x7f080032;
    /**
     * Blank final like the other slider fields; the compiler requires each such field to be
     * assigned exactly once in the static block, or the class fails to compile.
     */
    public static final int SliderBar;
    public static final int SliderLabelCenter;
    public static final int SliderLabelLeft;
    public static final int SliderLabelRight;
    public static final int TextView01=0x7f080015;
    public static final int TextView02=0x7f08000a;
    public static final int TextView03=0x7f08000b;
    public static final int TextView04=0x7f08000c;
    public static final int TextView06=0x7f080008;
    public static final int alpha;
    public static final int button_1=0x7f08001f;
    public static final int button_2=0x7f080020;
    public static final int button_3=0x7f080021;
    public static final int button_4=0x7f080022;
    public static final int button_5=0x7f080023;
    public static final int button_close;
    public static final int button_otherproducts;
    public static final int button_settings=0x7f080014;
    public static final int button_takeme;
    public static final int button_upgrade;
    public static final int button_web=0x7f08002c;
    public static final int buttons_linearlayout=0x7f08002b;
    public static final int gamesurfaceview=0x7f080005;
    public static final int horizlayout=0x7f08002e;
    public static final int horizlayout2=0x7f08002f;
    public static final int horizlayout3=0x7f080030;
    public static final int howto_description;
    public static final int howto_landscape_column1=0x7f080012;
    public static final int howto_landscape_column2=0x7f080013;
    public static final int howto_landscape_columncontainer=0x7f080011;
    public static final int howto_linearlayout=0x7f080007;
    public static final int hue;
    public static final int label_main=0x7f080019;
    public static final int label_summary=0x7f08001a;
    public static final int listpreference_icon=0x7f080016;
    public static final int main_summary_layout=0x7f080018;
    public static final int preview;
    public static final int ringtone_done_btn;
    public static final int ringtone_install_btn;
    public static final int ringtone_preview_btn;
    public static final int saturation;
    public static final int swatch;
    public static final int upsell_bullet1=0x7f080026;
    public static final int upsell_bullet2=0x7f080027;
    public static final int upsell_bullet3=0x7f080028;
    public static final int upsell_bullet4=0x7f080029;
    public static final int upsell_bullet5=0x7f08002a;
    public static final int upsell_desc=0x7f080025;
    public static final int upsell_header=0x7f080024;
    public static final int upsell_title=0x7f08002d;
    public static final int value;
    public static final int widget_frame=0x7f080017;

	static {

		// Takes the lowest value in the sequence, ahead of hue, saturation, value and alpha, which
		// follow in that order.
		preview = 0x7f080000;

		swatch = 0x7f08001b;
		ringtone_preview_btn = 0x7f08001c;
		ringtone_install_btn = 0x7f08001d;
		ringtone_done_btn = 0x7f08001e;
    
		value = 0x7f080003;
		saturation = 0x7f080002;
		hue = 0x7f080001;

		// SliderLabelCenter sits below the left and right labels, with SliderBar between them, so
		// these values don't match the order of the field names.
		SliderLabelLeft = 0x7f080033;
		SliderLabelCenter = 0x7f080031;
		alpha = 0x7f080004;
		SliderLabelRight = 0x7f080035;
		SliderBar = 0x7f080034;

		// These four buttons and howto_description fill gaps between the inline values near
		// button_settings.
		button_takeme = 0x7f08000d;
		button_upgrade = 0x7f08000e;
		button_otherproducts = 0x7f08000f;
		button_close = 0x7f080010;
		howto_description = 0x7f080009;
    
    }
	
}
