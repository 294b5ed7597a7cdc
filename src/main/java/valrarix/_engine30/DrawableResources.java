/*
 * Integer constants, one per drawable image, whose values climb by one through the list in
 * declaration order; callers refer to images by these fields.
 */
package valrarix._engine30;

/**
 * Drawable resource ids.
 */
public final class DrawableResources {
    public static final int city_ul=0x7f020000;
    public static final int city_ur=0x7f020001;
    public static final int clouds_blue=0x7f020002;
    public static final int clouds_gradiant=0x7f020003;
    public static final int clouds_orange=0x7f020004;
    public static final int clouds_pink=0x7f020005;
    public static final int clouds_red=0x7f020006;
    /**
     * Left blank here and assigned in the static block, so it is not a compile-time constant: it
     * can't be a switch case label, and other classes read it at class initialization instead of
     * inlining it.
     */
    public static final int color_picker_frame;
    public static final int color_picker_hues=0x7f020008;
    public static final int color_picker_saturation=0x7f020009;
    public static final int color_picker_saturation_bg=0x7f02000a;
    public static final int color_picker_value=0x7f02000b;
    public static final int fifty_percent_black=0x7f02000c;
    public static final int icon=0x7f02000d;
    public static final int lights_blue=0x7f02000e;
    public static final int lights_red=0x7f02000f;
    public static final int lights_skinnybuilding=0x7f020010;
    public static final int lights_squarebuilding=0x7f020011;
    public static final int lights_squatbuilding=0x7f020012;
    public static final int plane_blink=0x7f020013;
    public static final int preferencecolor_swatch=0x7f020014;
    public static final int red_dot=0x7f020015;
    public static final int streaks1=0x7f020016;
    public static final int streaks2=0x7f020017;
    public static final int thumbnail=0x7f020018;
    public static final int twentyfive_percent_black=0x7f020019;
    public static final int white_dot=0x7f02001a;

	static {
		// Fills the slot between clouds_red and color_picker_hues in the sequence.
		color_picker_frame = 0x7f020007;
	}
}
