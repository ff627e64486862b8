// Stand-in for AndroidX core's ColorUtils.compositeColors: source-over compositing of two ARGB colours.
package graphics;

public final class ColorBlend {

    private ColorBlend() {
    }

    /** foreground drawn over background; the result's alpha and channels follow the source-over rule. */
    public static int composite(int foreground, int background) {
        int fa = foreground >>> 24;
        int ba = background >>> 24;
        // Alpha of the result: 1 - (1 - fa)(1 - ba), on a 0-255 scale.
        int alpha = 255 - (255 - fa) * (255 - ba) / 255;
        if (alpha == 0) {
            return 0;
        }
        int red = channel(foreground >> 16 & 0xff, fa, background >> 16 & 0xff, ba, alpha);
        int green = channel(foreground >> 8 & 0xff, fa, background >> 8 & 0xff, ba, alpha);
        int blue = channel(foreground & 0xff, fa, background & 0xff, ba, alpha);
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    // (f * fa + b * ba * (1 - fa)) / alpha, with every alpha on a 0-255 scale.
    private static int channel(int f, int fa, int b, int ba, int alpha) {
        return (f * fa * 255 + b * ba * (255 - fa)) / (alpha * 255);
    }
}
