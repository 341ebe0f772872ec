/*
 * Collects text layout options through chained setters and builds a StaticLayout from them in a().
 * On API 23 and later it uses StaticLayout.Builder; earlier it calls a hidden 13-argument
 * StaticLayout constructor through reflection, looked up once by b() and cached in static fields
 * shared by all instances. Single-line layouts are ellipsized up front, and failures of the
 * reflective path are wrapped in the nested a_2 exception.
 */
package com.google.android.material.internal;

import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import java.lang.reflect.Constructor;

final class p_2 {
   // Lay the text out right to left
   private boolean l;
   // Text to lay out
   private CharSequence a;
   private final TextPaint b;
   // Available width
   private final int c;
   // Start and end of the laid out range
   private int d;
   private int e;
   private Layout.Alignment f;
   // Maximum number of lines
   private int g;
   private boolean k;
   private TextUtils.TruncateAt m;
   // Line spacing: extra amount and multiplier
   private float h;
   private float i;
   // Hyphenation frequency
   private int j;
   // Whether the hidden StaticLayout constructor has been looked up
   private static boolean o;
   // Hidden StaticLayout constructor used before API 23
   private static Constructor p;
   // Text direction passed to that constructor
   private static Object q;
   // Default hyphenation frequency
   static final int n;

   /**
    * Defaults: the full text range, normal alignment, unlimited lines, no extra spacing with
    * multiplier 1, padding included and no truncation; the text must be non-null because its
    * length is read here.
    */
   private p_2(CharSequence text, TextPaint paint, int width) {
      this.a = text;
      this.b = paint;
      this.c = width;
      this.d = 0;
      this.e = text.length();
      this.f = Layout.Alignment.ALIGN_NORMAL;
      this.g = Integer.MAX_VALUE;
      this.h = 0.0F;
      this.i = 1.0F;
      this.j = n;
      this.k = true;
      this.m = null;
   }

   public static p_2 c(CharSequence text, TextPaint paint, int width) {
      return new p_2(text, paint, width);
   }

   public StaticLayout a() throws p_2.a_2 {
      if (this.a == null) {
         this.a = "";
      }

      int width = Math.max(0, this.c);
      CharSequence source = this.a;
      // With exactly one line the text is first cut to what fits in the width plus an ellipsis.
      if (this.g == 1) {
         source = TextUtils.ellipsize(this.a, this.b, width, this.m);
      }

      // The end index is clamped because ellipsizing can make the text shorter than the stored
      // end.
      this.e = Math.min(source.length(), this.e);
      if (Build.VERSION.SDK_INT >= 23) {
         // A right-to-left single line switches to ALIGN_OPPOSITE, which also overwrites the
         // stored alignment for later calls.
         if (this.l && this.g == 1) {
            this.f = Layout.Alignment.ALIGN_OPPOSITE;
         }

         StaticLayout.Builder builder = StaticLayout.Builder.obtain(source, this.d, this.e, this.b, width);
         builder.setAlignment(this.f);
         builder.setIncludePad(this.k);
         builder.setTextDirection(this.l ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
         TextUtils.TruncateAt truncateAt;
         if ((truncateAt = this.m) != null) {
            builder.setEllipsize(truncateAt);
         }

         builder.setMaxLines(this.g);
         // Spacing is set only when it differs from the defaults of 0 extra and multiplier 1, and
         // hyphenation below only for multi-line layouts.
         if (this.h != 0.0F || this.i != 1.0F) {
            builder.setLineSpacing(this.h, this.i);
         }

         if (this.g > 1) {
            builder.setHyphenationFrequency(this.j);
         }

         return builder.build();
      } else {
         this.b();

         try {
            // This call passes fixed spacing 1.0 and 0.0, no truncation and the width as
            // ellipsized width, so h, i and m are not applied on this path.
            return (StaticLayout)((Constructor)androidx.core.util.Preconditions.checkNotNull(p)).newInstance(source, this.d, this.e, this.b, width, this.f, androidx.core.util.Preconditions.checkNotNull(q), 1.0F, 0.0F, this.k, null, width, this.g);
         } catch (Exception ex) {
            throw new p_2.a_2(ex);
         }
      }
   }

   /**
    * Each setter stores one option and returns this for chaining; nothing is laid out until a()
    * runs.
    */
   public p_2 d(Layout.Alignment alignment) {
      this.f = alignment;
      return this;
   }

   public p_2 e(TextUtils.TruncateAt truncateAt) {
      this.m = truncateAt;
      return this;
   }

   public p_2 f(int hyphenationFrequency) {
      this.j = hyphenationFrequency;
      return this;
   }

   public p_2 g(boolean includePad) {
      this.k = includePad;
      return this;
   }

   public p_2 h(boolean rtl) {
      this.l = rtl;
      return this;
   }

   public p_2 i(float spacingAdd, float spacingMult) {
      this.h = spacingAdd;
      this.i = spacingMult;
      return this;
   }

   /**
    * A value of 1 turns on up-front ellipsizing in a(), and values above 1 turn on hyphenation.
    */
   public p_2 j(int maxLines) {
      this.g = maxLines;
      return this;
   }

   // Looks up the hidden StaticLayout constructor once
   private void b() throws p_2.a_2 {
      // The static flag makes the lookup happen only once; later instances reuse p and q.
      if (o) {
         return;
      }

      try {
         // b() is reached only from the pre-23 branch of a(), so the SDK check makes this false
         // and q is always LTR.
         boolean rtl = this.l && Build.VERSION.SDK_INT >= 23;
         q = rtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR;
         Class layoutClass = StaticLayout.class;
         Class[] parameterTypes = new Class[13];
         parameterTypes[0] = CharSequence.class;
         parameterTypes[1] = Integer.TYPE;
         parameterTypes[2] = Integer.TYPE;
         parameterTypes[3] = TextPaint.class;
         parameterTypes[4] = Integer.TYPE;
         parameterTypes[5] = Layout.Alignment.class;
         parameterTypes[6] = TextDirectionHeuristic.class;
         parameterTypes[7] = Float.TYPE;
         parameterTypes[8] = Float.TYPE;
         parameterTypes[9] = Boolean.TYPE;
         parameterTypes[10] = TextUtils.TruncateAt.class;
         parameterTypes[11] = Integer.TYPE;
         parameterTypes[12] = Integer.TYPE;
         p = layoutClass.getDeclaredConstructor(parameterTypes);
         p.setAccessible(true);
         o = true;
      } catch (Exception ex) {
         throw new p_2.a_2(ex);
      }
   }

   static {
      // 1 is Layout.HYPHENATION_FREQUENCY_NORMAL, used from API 23 where StaticLayout.Builder
      // accepts it; older versions get 0.
      n = Build.VERSION.SDK_INT >= 23 ? 1 : 0;
   }

   static class a_2 extends Exception {
      a_2(Throwable cause) {
         super("Error thrown initializing StaticLayout " + cause.getMessage(), cause);
      }
   }
}
