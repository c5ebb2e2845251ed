/**
 * Fixed table of seven packed int color values.
 */
public final class PaletteTable {
   public static final int[] colors = new int[]{3087645, 3087645, 1912607, 1912607, 1977907, 1977907, 3087645};
}
