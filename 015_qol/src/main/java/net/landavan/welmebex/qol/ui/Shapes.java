package net.landavan.welmebex.qol.ui;

import java.util.Arrays;

/**
 * Geometria pura das formas arredondadas do painel.
 *
 * {@link #spans} percorre a silhueta em bandas horizontais e chama o destino
 * com {@code fill(x, y, largura, altura)}; {@link #raster} expande os mesmos
 * retangulos num raster {@code [largura*altura]}.
 *
 * Convencao da silhueta: raio {@code r = min(raio, largura/2, altura/2)};
 * o interior entre os dois arcos e um retangulo de largura total; cada linha
 * de arco e recuada por {@link #inset}. Raio 0 devolve um unico retangulo
 * integral, sem cantos.
 */
public final class Shapes {
    /** Fator de superamostragem das fatias. */
    public static final int SLICE_K = 4;
    /** Largura da rim das fatias, em pixels. */
    public static final double RIM_WIDTH = 0.6;

    private Shapes() {}

    /** Consumidor de retangulos pintados na silhueta. */
    public interface Sink {
        /**
         * height can be 0. spans sends a zero-height interior when height equals 2r.
         */
        void fill(int x, int y, int width, int height);
    }

    /**
     * Raio aplicado: limitado ao raio pedido e a metade do lado menor, nunca
     * negativo. Dimensao degenerada (<= 0) -> 0 (silhueta retangular).
     */
    public static int radius(int width, int height, int radius) {
        // Example: a 10x5 rectangle asking for radius 8 gets min(8, 2) = 2. A negative request
        // gives 0.
        return Math.max(0, Math.min(radius, Math.min(width, height) / 2));
    }

    /**
     * Recuo horizontal de cada lado na banda {@code i} (0 = topo/base). Usa
     * amostragem no CENTRO do pixel para que os cantos de cima e de baixo do
     * mesmo raio devolvam simetricamente o mesmo recuo.
     */
    public static int inset(int r, int i) {
        double dy = r - i - 0.5;
        // Example with r 4: row 0 has dy 3.5, sqrt(3.75) = 1.94 rounds to 2, so the inset is 2.
        // Row 3 has dy 0.5, sqrt(15.75) = 3.97 rounds to 4, so the inset is 0.
        return r - (int) Math.round(Math.sqrt(r * r - dy * dy));
    }

    /**
     * Emite o interior como um unico retangulo de largura total e as linhas de
     * arco de cima e de baixo, uma a uma, recuadas por {@link #inset}. Raio 0
     * emite o retangulo inteiro.
     */
    public static void spans(int width, int height, int radius, Sink sink) {
        int r = radius(width, height, radius);
        if (r == 0) {
            sink.fill(0, 0, width, height);
            return;
        }
        // interior de largura total entre os dois arcos
        sink.fill(0, r, width, height - 2 * r);
        // Row i and row height-1-i get the same inset, so the top and bottom arcs mirror each
        // other. Since inset <= r <= width/2, the run width is never negative.
        for (int i = 0; i < r; i++) {
            int inset = inset(r, i);
            sink.fill(inset, i, width - 2 * inset, 1);
            sink.fill(inset, height - 1 - i, width - 2 * inset, 1);
        }
    }

    /**
     * Rasteriza {@link #spans} num ARGB branco opaco, pixel a pixel; pixels
     * fora da silhueta ficam 0.
     */
    public static int[] raster(int width, int height, int radius) {
        int[] px = new int[width * height];
        spans(width, height, radius, (x, y, w, h) -> {
            for (int yy = y; yy < y + h; yy++) {
                for (int xx = x; xx < x + w; xx++) {
                    px[yy * width + xx] = 0xFFFFFFFF;
                }
            }
        });
        return px;
    }

    /** Numero de chamadas a {@code fill} que {@link #spans} faz. */
    public static int fillCount(int width, int height, int radius) {
        int r = radius(width, height, radius);
        // Must stay in step with spans: one interior rectangle plus two rows for each arc line.
        return r == 0 ? 1 : 1 + 2 * r;
    }

    // --- Halo de glifos ------------------------------------------------------

    /**
     * Lado (px) do quadrado que contem o anel de raio e espessura dados, com
     * 2px de margem. {@link #ring} gera os pixels.
     */
    public static int ringSize(int radius, int thickness) {
        // Example: radius 3 and thickness 2 give 2*7+1 = 15, centred on pixel 7. The odd side
        // gives a single centre pixel.
        return 2 * (radius + thickness + 2) + 1;
    }

    /**
     * Anel circular branco opaco: quadrados de lado {@code thickness} ao longo
     * da circunferencia de raio dado. {@code outlinePass}=true aumenta o
     * quadrado em 2px e nao marca o centro.
     */
    public static int[] ring(int radius, int thickness, boolean outlinePass) {
        int side = ringSize(radius, thickness);
        int c = side / 2;
        int[] px = new int[side * side];
        // At least 24 samples, and 8 per pixel of radius, so neighbouring squares overlap with no
        // gaps in the ring.
        int steps = Math.max(24, radius * 8);
        int size = outlinePass ? thickness + 2 : thickness;
        for (int i = 0; i < steps; i++) {
            double a = i * Math.PI * 2 / steps;
            // Subtracting size/2 centres the square on the point on the circle.
            int x = c + (int) Math.round(Math.cos(a) * radius) - (size / 2);
            int y = c + (int) Math.round(Math.sin(a) * radius) - (size / 2);
            // clipa nos limites do quadrado
            for (int yy = Math.max(0, y); yy < Math.min(side, y + size); yy++) {
                for (int xx = Math.max(0, x); xx < Math.min(side, x + size); xx++) {
                    px[yy * side + xx] = 0xFFFFFFFF;
                }
            }
        }
        // side is at least 5, so c - 1 >= 1 and the 2x2 centre stays inside the array.
        if (!outlinePass) {
            // marca os 2x2 pixels do centro
            for (int yy = c - 1; yy < c + 1; yy++) {
                for (int xx = c - 1; xx < c + 1; xx++) {
                    px[yy * side + xx] = 0xFFFFFFFF;
                }
            }
        }
        return px;
    }

    // --- Vidro dos cards -----------------------------------------------------

    /** Mascara booleana da silhueta de {@link #raster}. */
    private static boolean[] mask(int width, int height, int radius) {
        int[] px = raster(width, height, radius);
        boolean[] m = new boolean[px.length];
        for (int i = 0; i < px.length; i++) {
            m[i] = (px[i] != 0);
        }
        return m;
    }

    /**
     * Miolo do vidro: alpha decai na diagonal (topo-esquerda mais forte), com
     * uma faixa de brilho perto do topo. Saida ARGB branco com alpha.
     */
    public static int[] glassBody(int width, int height, int radius) {
        boolean[] m = mask(width, height, radius);
        int[] px = new int[width * height];
        for (int y = 0; y < height; y++) {
            float fy = height <= 1 ? 0 : (float) y / (height - 1);
            for (int x = 0; x < width; x++) {
                if (!m[y * width + x]) {
                    continue;
                }
                float fx = width <= 1 ? 0 : (float) x / (width - 1);
                float diagonal = fx * 0.35f + fy * 0.65f;
                float a = 1.0f - 0.55f * diagonal;
                // sheen no topo: faixa centrada em 12% da altura, meia largura de 14%
                float sheen = Math.max(0f, 1f - Math.abs(fy - 0.12f) / 0.14f) * 0.28f;
                // a + sheen can exceed 1. Example: fx 0 and fy 0.12 give a = 0.957, plus 0.28 is
                // 1.237, which is clamped to 255.
                int alpha = Math.min(255, Math.round((a + sheen) * 255));
                px[y * width + x] = (alpha << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /**
     * Aresta do vidro: 1px na borda da silhueta, mais forte no topo-esquerda,
     * e uma segunda faixa sutil a 2px da borda.
     */
    public static int[] glassRim(int width, int height, int radius) {
        boolean[] m = mask(width, height, radius);
        int[] px = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (!m[y * width + x]) {
                    continue;
                }
                // borda: algum vizinho a 1px fora da silhueta
                boolean edge = !inside(m, width, height, x - 1, y) || !inside(m, width, height, x + 1, y)
                        || !inside(m, width, height, x, y - 1) || !inside(m, width, height, x, y + 1);
                // The second band is only checked on pixels that are not edges, so it never
                // overlaps the 1px edge.
                if (!edge) {
                    // segunda faixa: algum vizinho a 2px fora da silhueta
                    boolean second = !inside(m, width, height, x - 2, y) || !inside(m, width, height, x + 2, y)
                            || !inside(m, width, height, x, y - 2) || !inside(m, width, height, x, y + 2);
                    if (second) {
                        float t = ((float) x / Math.max(1, width - 1) + (float) y / Math.max(1, height - 1)) / 2;
                        // Alpha runs from 46 at the top-left to 0 at the bottom-right.
                        px[y * width + x] = (Math.round((1.0f - t) * 46) << 24) | 0xFFFFFF;
                    }
                    continue;
                }
                float t = (float) x / Math.max(1, width - 1) * 0.45f + (float) y / Math.max(1, height - 1) * 0.55f;
                float strength = 0.92f - 0.78f * t;
                // piso de alpha 24 para a aresta nao sumir
                int alpha = Math.round(255 * strength);
                px[y * width + x] = (Math.max(24, alpha) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    private static boolean inside(boolean[] m, int width, int height, int x, int y) {
        // Points outside the raster count as outside the shape, so pixels on the image border are
        // edge pixels.
        return x >= 0 && y >= 0 && x < width && y < height && m[y * width + x];
    }

    // --- Versoes superamostradas ---------------------------------------------

    /**
     * Fator inteiro de superamostragem (1..4): o maior que mantem a textura em
     * ~1M texels.
     */
    public static int smoothScale(int width, int height) {
        // The long product avoids int overflow, and max(1) avoids dividing by 0. Examples: 200x100
        // gives sqrt(50) = 7.07, capped to 4; 600x400 gives sqrt(4.17) = 2.04, so 2.
        double s = Math.floor(Math.sqrt(1_000_000.0 / Math.max(1, (long) width * height)));
        return (int) Math.max(1, Math.min(4, s));
    }

    /**
     * Distancia assinada do ponto a rrect {@code width x height} com raio
     * {@code r}. NEGATIVA dentro.
     */
    static double distance(double x, double y, int width, int height, int r) {
        return distance(x, y, (double) width, height, r);
    }

    /** Mesma distancia com dimensoes e raio fracionarios. */
    static double distance(double x, double y, double width, double height, double r) {
        double qx = Math.abs(x - width / 2.0) - (width / 2.0 - r);
        double qy = Math.abs(y - height / 2.0) - (height / 2.0 - r);
        double ox = Math.max(qx, 0);
        double oy = Math.max(qy, 0);
        // This is the standard rounded-box signed distance. Example: a 10x10 shape with r 2 has,
        // at its centre, qx = qy = -3, so d = -3 - 2 = -5, which is 5 inside the edge.
        return Math.sqrt(ox * ox + oy * oy) + Math.min(Math.max(qx, qy), 0) - r;
    }

    private static double clamp01(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /** Rasteriza a cobertura da silhueta num ARGB branco com AA de {@code s}x. */
    public static int[] rrectSmooth(int width, int height, int radius, int s) {
        int r = radius(width, height, radius);
        int tw = width * s;
        int th = height * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            for (int tx = 0; tx < tw; tx++) {
                double d = distance((tx + .5) / s, (ty + .5) / s, width, height, r);
                // d*s converts pixels to texels, so the 0..1 ramp spans one texel around the edge.
                // d <= -0.5/s is fully covered.
                int a = (int) Math.round(clamp01(0.5 - d * s) * 255);
                px[ty * tw + tx] = (a << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /**
     * Versao superamostrada de {@link #glassBody}: mesma assinatura de alpha,
     * multiplicada pela cobertura AA da silhueta.
     */
    public static int[] glassBodySmooth(int width, int height, int radius, int s) {
        int r = radius(width, height, radius);
        int tw = width * s;
        int th = height * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            // fy is taken over texel rows, not pixels, so the gradient matches glassBody at any s.
            double fy = th <= 1 ? 0 : (double) ty / (th - 1);
            for (int tx = 0; tx < tw; tx++) {
                double d = distance((tx + .5) / s, (ty + .5) / s, width, height, r);
                double cover = clamp01(0.5 - d * s);
                if (cover <= 0) {
                    continue;
                }
                double fx = tw <= 1 ? 0 : (double) tx / (tw - 1);
                double a = 1.0 - 0.55 * (fx * 0.35 + fy * 0.65);
                double sheen = Math.max(0, 1 - Math.abs(fy - 0.12) / 0.14) * 0.28;
                // The body alpha is capped at 1 before being multiplied by coverage, so edges fade
                // from the clamped value.
                int alpha = (int) Math.round(Math.min(1, a + sheen) * cover * 255);
                px[ty * tw + tx] = (alpha << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    // --- Fatias 9-slice da rrect ----------------------------------------------
    //
    // Cada textura cobre uma rrect de lado 2r+1 (mais o pad de halo), de onde
    // o chamador recorta cantos, bordas e miolo.

    /** Lado (texels) da textura da fatia para o raio e o pad de halo. */
    public static int sliceSide(int r, int pad) {
        // Example: r 3 and pad 2 give 11. The 2r+1 core holds an r-sized corner on each side and a
        // one-pixel middle row and column that the caller can stretch.
        return 2 * (r + pad) + 1;
    }

    /** Distancia da rrect de lado 2r+1, deslocada pelo pad. */
    private static double sliceDistance(int tx, int ty, int s, int r, int pad) {
        // The shape is offset by pad so the halo fits around it inside the texture.
        return distance((tx + .5) / s - pad, (ty + .5) / s - pad, 2 * r + 1, 2 * r + 1, r);
    }

    /**
     * Iluminacao vertical da rim: cai de 1.0 no topo para 0.34 na linha r
     * (smoothstep), fica em 0.34 na linha central e sobe ate 0.52 na base.
     */
    private static double rimLight(double y, int r) {
        if (y < r) {
            double t = y / r;                                   // 0 topo → 1 centro
            // Smoothstep. Example: r 4 and y 2 give t 0.5, so 1 - 0.66*0.5 = 0.67.
            return 1.0 + (0.34 - 1.0) * (t * t * (3 - 2 * t));
        }
        // Constant across the one-pixel middle row, so stretching it adds no gradient.
        if (y <= r + 1) {
            return 0.34;
        }
        double t = Math.min(1.0, (y - r - 1) / r);              // embaixo do miolo → base
        // t reaches 1 at y = 2r+1, the bottom of the texture.
        return 0.34 + 0.18 * (t * t * (3 - 2 * t));             // 0.34 → 0.52
    }

    /** MIOLO da fatia: SO a mascara branca de alpha (a cor vem do tint). */
    public static int[] sliceFill(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double a = clamp01(0.5 - sliceDistance(tx, ty, s, r, 0) * s);
                px[ty * t + tx] = ((int) Math.round(a * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /** RIM: faixa de 0.6px na borda da silhueta, modulada por {@link #rimLight}. */
    public static int[] sliceRim(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            double light = rimLight((ty + .5) / s, r);          // depende so da linha
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, 0);
                double band = clamp01(0.5 - d * s) - clamp01(0.5 - (d + 0.6) * s); // faixa de 0.6px
                px[ty * t + tx] = ((int) Math.round(clamp01(band * light) * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /** SHEEN: brilho no topo que decai ate a linha r, contido na silhueta. */
    public static int[] sliceSheen(int r, int s) {
        int t = sliceSide(r, 0) * s;
        int[] px = new int[t * t];
        // Rows skipped below r keep transparent white, like every texel the other slice textures
        // write, instead of 0.
        java.util.Arrays.fill(px, 0xFFFFFF);
        for (int ty = 0; ty < t; ty++) {
            double y = (ty + .5) / s;
            if (y >= r) {
                continue;                                       // so a faixa do topo
            }
            double fade = 1.0 - y / r;
            fade *= fade;                                       // decai quadraticamente
            for (int tx = 0; tx < t; tx++) {
                double cover = clamp01(0.5 - sliceDistance(tx, ty, s, r, 0) * s);
                px[ty * t + tx] = ((int) Math.round(cover * fade * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /**
     * SOMBRA: halo de {@code blur} px para fora da silhueta, alpha igual ao
     * quadrado de (1 - smoothstep da distancia).
     */
    public static int[] sliceShadow(int r, int blur, int s) {
        int t = sliceSide(r, blur) * s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, blur);
                // max(1) avoids dividing by 0 when blur is 0. Inside the shape d < 0, so f is 0
                // and alpha is full.
                double f = clamp01(d / Math.max(1, blur));
                double a = 1.0 - f * f * (3 - 2 * f);           // 1 - smoothstep
                // Example: blur 4 and d 2 give f 0.5, smoothstep 0.5, a = 0.5, and alpha 0.25*255
                // = 64.
                px[ty * t + tx] = ((int) Math.round(a * a * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /** Anel na borda da silhueta com espessura de {@code strokeTexels} texels. */
    public static int[] sliceRing(int r, int strokeTexels, int s) {
        int t = sliceSide(r, 0) * s;
        // Converts texels to pixels, because d is measured in pixels.
        double width = strokeTexels / (double) s;
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double d = sliceDistance(tx, ty, s, r, 0);
                double band = clamp01(0.5 - d * s) - clamp01(0.5 - (d + width) * s);
                px[ty * t + tx] = ((int) Math.round(clamp01(band) * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    // --- Icones ----------------------------------------------------------------

    /**
     * Lupa da busca: aro + cabo diagonal como UMA distancia assinada, com AA
     * de {@code s}x.
     */
    public static int[] magnifier(int size, int s) {
        int t = size * s;
        double c = size * 0.42;             // centro do aro
        double radius = size * 0.29;        // raio medio do aro
        double stroke = Math.max(0.9, size * 0.11);
        double hx0 = c + radius * 0.7071;   // inicio do cabo, sobre a diagonal
        double hx1 = size * 0.9;            // ponta do cabo
        int[] px = new int[t * t];
        for (int ty = 0; ty < t; ty++) {
            for (int tx = 0; tx < t; tx++) {
                double x = (tx + .5) / s;
                double y = (ty + .5) / s;
                double ring = Math.abs(Math.hypot(x - c, y - c) - radius) - stroke / 2;
                // cabo = segmento na diagonal de (hx0, hx0) a (hx1, hx1)
                double u = clamp01(((x - hx0) + (y - hx0)) / (2 * (hx1 - hx0)));
                // u projects the point onto the handle segment. Because the segment lies on the
                // diagonal, the nearest point is (qx, qx).
                double qx = hx0 + u * (hx1 - hx0);
                double handle = Math.hypot(x - qx, y - qx) - stroke * 0.6;
                // The minimum of the two distances is their union, antialiased over one texel.
                double a = clamp01(0.5 - Math.min(ring, handle) * s);
                px[ty * t + tx] = ((int) Math.round(a * 255) << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    /**
     * Versao superamostrada de {@link #glassRim}: a metrica e a distancia para
     * o INTERIOR ({@code -d}); linha de ~1.1px na borda e segunda faixa sutil
     * logo depois, com o mesmo balanceamento de {@link #glassRim}.
     */
    public static int[] glassRimSmooth(int width, int height, int radius, int s) {
        int r = radius(width, height, radius);
        int tw = width * s;
        int th = height * s;
        int[] px = new int[tw * th];
        for (int ty = 0; ty < th; ty++) {
            double fy = th <= 1 ? 0 : (double) ty / (th - 1);
            for (int tx = 0; tx < tw; tx++) {
                double d = distance((tx + .5) / s, (ty + .5) / s, width, height, r);
                double cover = clamp01(0.5 - d * s);
                if (cover <= 0) {
                    continue;
                }
                // faixa de ~1.1px para dentro + faixa sutil (ate 0.18) entre 1.1 e 2.2px
                double inside = -d;
                // Full strength at the edge, falling to 0 at 1.1px inside.
                double line = clamp01(1.0 - Math.max(0, inside) / 1.1);
                double second = inside > 1.1 ? 0.18 * clamp01(1.0 - (inside - 1.1) / 1.1) : 0;
                double fx = tw <= 1 ? 0 : (double) tx / (tw - 1);
                double t = fx * 0.45 + fy * 0.55;
                // The stronger of the two bands wins; they are not added.
                double strength = Math.max(line * (0.92 - 0.78 * t), second * (1.0 - t));
                int alpha = (int) Math.round(clamp01(strength) * cover * 255);
                px[ty * tw + tx] = (alpha << 24) | 0xFFFFFF;
            }
        }
        return px;
    }

    // --- Formas por runs de cobertura ------------------------------------------
    //
    // A cobertura e amostrada no CENTRO de cada pixel, quantizada em
    // RUN_LEVELS niveis, e pixels vizinhos do mesmo nivel viram retangulos com
    // alpha uniforme.

    /** Forma preenchida. */
    public static final int RUN_FILL = 0;
    /** Anel na borda da forma; param = espessura. */
    public static final int RUN_RING = 1;
    /** Lupa; param = escala de pixels. */
    public static final int RUN_MAGNIFIER = 2;
    /** Niveis de opacidade. */
    public static final int RUN_LEVELS = 32;
    /** Inteiros por run: x, y, largura, altura, alpha(0..255). */
    public static final int RUN_INTS = 5;

    /** Cobertura (0..1) no ponto para o tipo de forma {@code kind}. */
    static double coverage(int kind, double x, double y, double width, double height, double r, double param) {
        if (kind == RUN_MAGNIFIER) {
            // Only width sets the icon's geometry. Height only bounds the raster in pixelRuns.
            double size = width;        // param = escala de pixels
            // The floor keeps the minimum stroke from reaching 0 when param is 0 or negative.
            double s = Math.max(0.001, param);
            double c = size * 0.42;
            double radius = size * 0.29;
            double stroke = Math.max(0.9 * s, size * 0.11);
            double hx0 = c + radius * 0.7071;
            double hx1 = size * 0.9;
            double ring = Math.abs(Math.hypot(x - c, y - c) - radius) - stroke / 2;
            double u = clamp01(((x - hx0) + (y - hx0)) / (2 * (hx1 - hx0)));
            double qx = hx0 + u * (hx1 - hx0);
            double handle = Math.hypot(x - qx, y - qx) - stroke * 0.6;
            // Unlike magnifier(), there is no scale factor here, so coverage ramps over one pixel.
            return clamp01(0.5 - Math.min(ring, handle));
        }
        double d = distance(x, y, width, height, r);
        if (kind == RUN_RING) {
            // Ring coverage is the coverage of the shape minus the coverage of the shape shrunk by
            // param, giving a band param pixels thick on the inside of the edge.
            return clamp01(clamp01(0.5 - d) - clamp01(0.5 - (d + param)));
        }
        return clamp01(0.5 - d);        // fill
    }

    /** Distancia com dimensoes e raio fracionarios, acessivel fora do pacote. */
    public static double distanceOf(double x, double y, double width, double height, double r) {
        return distance(x, y, width, height, r);
    }

    /**
     * Forma {@code width x height} em runs de pixels; {@code kind}
     * RUN_FILL, RUN_RING (param = grossura do anel) ou RUN_MAGNIFIER
     * (param = escala de pixels). {@code r} e limitado a metade do lado menor.
     */
    public static int[] pixelRuns(int kind, double width, double height, double r, double param) {
        // tamanho em pixels arredondado para cima, tolerando erro de ponto flutuante
        int pw = (int) Math.ceil(width - 1e-6);
        // Subtracting 1e-6 stops a width like 10.0000001 from growing to 11 pixels.
        int ph = (int) Math.ceil(height - 1e-6);
        // limite de tamanho: nao aloca rasters enormes
        if (pw <= 0 || ph <= 0 || pw > 8192 || ph > 8192 || (long) pw * ph > 4_000_000L) {
            // Empty, too large or too many pixels returns no runs at all rather than allocating a
            // raster.
            return new int[0];
        }
        // The same clamp as radius(), but in doubles. Negative r becomes 0.
        r = Math.max(0, Math.min(r, Math.min(width, height) / 2));
        int[] level = new int[pw * ph];
        for (int y = 0; y < ph; y++) {
            for (int x = 0; x < pw; x++) {
                // Coverage is 0..1 at the pixel centre, so each level lies in 0..32.
                level[y * pw + x] = (int) Math.round(
                        coverage(kind, x + 0.5, y + 0.5, width, height, r, param) * RUN_LEVELS);
            }
        }
        return runsFromLevels(level, pw, ph);
    }

    /**
     * Agrupa pixels do mesmo nivel em retangulos: estende o run para a direita
     * e depois para baixo enquanto a linha inteira tiver o mesmo nivel.
     * Consome {@code level}.
     */
    private static int[] runsFromLevels(int[] level, int pw, int ph) {
        int[] out = new int[64];
        int n = 0;
        for (int y = 0; y < ph; y++) {
            int row = y * pw;
            int x = 0;
            while (x < pw) {
                int lv = level[row + x];
                // Level 0 means no coverage and produces no run.
                if (lv <= 0) {
                    x++;
                    continue;
                }
                int end = x + 1;
                while (end < pw && level[row + end] == lv) {
                    end++;
                }
                int bottom = y + 1;
                // Grows the run downward while the next row has the same level over exactly [x,
                // end). The result is always a solid rectangle of one level.
                while (bottom < ph && sameLevel(level, bottom * pw + x, end - x, lv)) {
                    bottom++;
                }
                // consome o retangulo para as linhas de baixo nao o repetirem
                for (int yy = y; yy < bottom; yy++) {
                    // Consumed pixels are set to 0, which the scan treats as empty, so no later
                    // row emits them again.
                    java.util.Arrays.fill(level, yy * pw + x, yy * pw + end, 0);
                }
                if (n + RUN_INTS > out.length) {
                    // The buffer doubles whenever it fills up, and the final copy trims it to
                    // exactly n ints, always a multiple of RUN_INTS.
                    out = java.util.Arrays.copyOf(out, out.length * 2);
                }
                out[n] = x;
                out[n + 1] = y;
                out[n + 2] = end - x;
                out[n + 3] = bottom - y;
                // Maps level 0..32 back to alpha. Example: level 16 gives 127.5, which rounds to
                // 128, and level 32 gives exactly 255.
                out[n + 4] = Math.min(255, (int) Math.round(lv * 255.0 / RUN_LEVELS));
                n += RUN_INTS;
                x = end;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** Runs de uma imagem ARGB pelo alpha quantizado em {@link #RUN_LEVELS} niveis. */
    public static int[] alphaRuns(int[] argb, int pw, int ph) {
        int[] level = new int[pw * ph];
        for (int i = 0; i < level.length; i++) {
            // Alpha 255 maps to level 32, alpha 4 to 0.502 and so level 1, and alpha 3 to 0.376
            // and so level 0, which is dropped. argb must hold at least pw*ph entries.
            level[i] = (int) Math.round((argb[i] >>> 24) * RUN_LEVELS / 255.0);
        }
        return runsFromLevels(level, pw, ph);
    }

    private static boolean sameLevel(int[] level, int from, int len, int lv) {
        for (int i = from; i < from + len; i++) {
            if (level[i] != lv) {
                return false;
            }
        }
        return true;
    }

    // --- Cache de runs ----------------------------------------------------------
    //
    // Chave = tipo + dimensoes, raio e param em 1/8 de unidade; valor = runs.
    // Tabela de enderecamento aberto com sondagem linear; ao chegar a metade
    // da capacidade, descarta tudo.

    private static final int CACHE_SIZE = 2048;               // potencia de 2 (mascara de sondagem)
    private static final long[] CACHE_KEYS = new long[CACHE_SIZE];
    private static final int[][] CACHE_RUNS = new int[CACHE_SIZE][];
    private static int cached;
    private static long hits;
    private static long misses;

    /** {@link #pixelRuns} memoizado. Fora da faixa da chave, sem cache. */
    public static int[] cachedRuns(int kind, double width, double height, double r, double param) {
        long qw = Math.round(width * 8);
        long qh = Math.round(height * 8);
        long qr = Math.round(Math.max(0, r) * 8);
        long qp = Math.round(Math.max(0, param) * 8);
        // Values outside the key's bit ranges bypass the cache entirely. Each call then rasterizes
        // the exact, unquantized inputs.
        if (qw <= 0 || qh <= 0 || qw >= 1 << 16 || qh >= 1 << 16 || qr >= 1 << 14 || qp >= 1 << 12) {
            return pixelRuns(kind, width, height, r, param);
        }
        // Key layout, high to low: kind in bits 58 and up, width in 16 bits (42..57), height in 16
        // bits (26..41), radius in 14 bits (12..25), param in 12 bits (0..11). The bounds check
        // above keeps each field inside its slot, so distinct inputs never share a key. qw > 0
        // means a real key is never 0, which leaves 0 free to mark an empty slot.
        long key = ((long) kind << 58) | (qw << 42) | (qh << 26) | (qr << 12) | qp;
        int slot = (int) (mix(key) & (CACHE_SIZE - 1));
        for (int probe = 0; probe < CACHE_SIZE; probe++) {
            long k = CACHE_KEYS[slot];
            if (k == key) {
                hits++;
                // Every hit returns the same array instance, so a change a caller makes to it
                // shows up in later calls with that key.
                return CACHE_RUNS[slot];
            }
            if (k == 0) {
                break;
            }
            slot = (slot + 1) & (CACHE_SIZE - 1);
        }
        misses++;
        // Runs are built from the quantized values rather than the raw inputs, so every caller
        // that maps to the same key gets the same shape. Example: width 10.3 gives qw =
        // round(82.4) = 82, which rasterizes at 10.25.
        int[] runs = pixelRuns(kind, qw / 8.0, qh / 8.0, qr / 8.0, qp / 8.0);
        // The table is wiped once it is half full. This keeps probe chains short and guarantees an
        // empty slot, so the probe loop always stops at 0 or at the key.
        if (cached >= CACHE_SIZE / 2) {
            java.util.Arrays.fill(CACHE_KEYS, 0);
            java.util.Arrays.fill(CACHE_RUNS, null);
            cached = 0;
            // After the wipe, the slot found by probing may point into the middle of a chain that
            // no longer exists, so the home slot is recomputed.
            slot = (int) (mix(key) & (CACHE_SIZE - 1));
        }
        CACHE_KEYS[slot] = key;
        CACHE_RUNS[slot] = runs;
        cached++;
        return runs;
    }

    /** Acertos do cache. */
    public static long cacheHits() {
        return hits;
    }

    /** Faltas do cache. */
    public static long cacheMisses() {
        return misses;
    }

    private static long mix(long key) {
        // mistura de bits para espalhar as chaves pela tabela
        key ^= key >>> 33;
        // The multiply and shifts spread the key's bits, so keys that differ only in the low
        // fields land in different slots. The mask then keeps the low 11 bits.
        key *= 0xff51afd7ed558ccdL;
        key ^= key >>> 33;
        return key;
    }

    /** Quantidade de runs no array achatado. */
    public static int runCount(int[] runs) {
        return runs.length / RUN_INTS;
    }

    /**
     * Troca os pixels totalmente transparentes por branco transparente
     * (0x00FFFFFF), no proprio array.
     */
    public static int[] whiteUnderTransparent(int[] argb) {
        for (int i = 0; i < argb.length; i++) {
            // Only alpha 0 is replaced. The array passed in is changed and returned.
            if (argb[i] >>> 24 == 0) {
                argb[i] = 0xFFFFFF;
            }
        }
        return argb;
    }

    /**
     * Encolhe por cobertura de AREA com pesos pre-multiplicados pelo alpha:
     * cada destino pondera os texels que cobre pela area e pelo alpha, e
     * devolve a cor nao pre-multiplicada. Se nao for um encolhimento valido,
     * devolve {@code src}.
     */
    public static int[] downscale(int[] src, int sw, int sh, int dw, int dh) {
        // The image is only shrunk when both sides shrink. Otherwise the same src array is
        // returned, not a copy.
        if (dw >= sw || dh >= sh || dw <= 0 || dh <= 0) {
            return src;                 // so encolhe
        }
        int[] out = new int[dw * dh];
        double fx = sw / (double) dw;
        double fy = sh / (double) dh;
        for (int dy = 0; dy < dh; dy++) {
            double y0 = dy * fy;
            double y1 = y0 + fy;
            for (int dx = 0; dx < dw; dx++) {
                double x0 = dx * fx;
                double x1 = x0 + fx;
                double a = 0, r = 0, g = 0, b = 0, weight = 0;
                for (int sy = (int) y0; sy < Math.min(sh, (int) Math.ceil(y1)); sy++) {
                    double wy = Math.min(y1, sy + 1) - Math.max(y0, sy);
                    for (int sx = (int) x0; sx < Math.min(sw, (int) Math.ceil(x1)); sx++) {
                        // Area weight of the texel's overlap. Example: sw 10 to dw 4 gives fx 2.5,
                        // so dx 1 covers 2.5..5: texel 2 weighs 0.5, and texels 3 and 4 weigh 1.
                        double wgt = wy * (Math.min(x1, sx + 1) - Math.max(x0, sx));
                        int p = src[sy * sw + sx];
                        double pa = ((p >>> 24) & 0xFF) / 255.0;
                        a += pa * wgt;
                        r += ((p >> 16) & 0xFF) * pa * wgt;
                        g += ((p >> 8) & 0xFF) * pa * wgt;
                        b += (p & 0xFF) * pa * wgt;
                        weight += wgt;
                    }
                }
                // A block with no alpha is left as 0.
                if (a <= 0 || weight <= 0) {
                    continue;
                }
                int oa = (int) Math.round(a / weight * 255);
                // Colour was summed multiplied by alpha, so dividing by the alpha sum gives colour
                // without alpha. Alpha is its average over the area.
                int or = (int) Math.round(r / a);
                int og = (int) Math.round(g / a);
                int ob = (int) Math.round(b / a);
                out[dy * dw + dx] = (Math.min(255, oa) << 24) | (Math.min(255, or) << 16)
                        | (Math.min(255, og) << 8) | Math.min(255, ob);
            }
        }
        return out;
    }
}
