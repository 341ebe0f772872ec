/*
 * Keeps a TextPaint styled by a TextAppearance and caches the width of measured text, re-measuring
 * only after a dirty flag is set. Changing the appearance or finishing an asynchronous font load
 * marks the width stale and notifies a b_2 delegate held by a weak reference, so every delegate
 * use checks for null.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearanceFontCallback;
import com.google.android.material.resources.TextAppearance;

public class q_2 {
   // Current text appearance
   private TextAppearance f;
   // Cached width of the last measured text
   private float c;
   private final TextPaint a;
   // Marks the width as stale and notifies the delegate when a font load ends
   private final TextAppearanceFontCallback b;
   // Whether the cached width has to be measured again
   private boolean d;
   // Weak reference to the b_2 delegate
   private WeakReference e;

   public q_2(q_2.b_2 delegate) {
      // Flag 1 is Paint.ANTI_ALIAS_FLAG.
      this.a = new TextPaint(1);
      this.b = new TextAppearanceFontCallback() {
         @Override
         public void onFontRetrievalFailed(int reason) {
            q_2.this.d = true;
            q_2.b_2 delegate = (q_2.b_2)q_2.this.e.get();
            if (delegate != null) {
               delegate.a();
            }
         }

         @Override
         public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Synchronous font results are ignored here; only an asynchronous load or a failure
            // marks the width stale and notifies the delegate.
            if (synchronous) {
               return;
            }

            q_2.this.d = true;
            q_2.b_2 delegate = (q_2.b_2)q_2.this.e.get();
            if (delegate != null) {
               delegate.a();
            }
         }
      };
      this.d = true;
      this.e = new WeakReference(null);
      this.g(delegate);
   }

   private float c(CharSequence text) {
      return text == null ? 0.0F : this.a.measureText(text, 0, text.length());
   }

   public TextAppearance d() {
      return this.f;
   }

   public TextPaint e() {
      return this.a;
   }

   public float f(String text) {
      // While clean the text is not looked at, so after measuring "abc" a call with "abcdef"
      // returns the "abc" width until i(true) or a style change.
      if (!this.d) {
         return this.c;
      } else {
         this.c = this.c(text);
         this.d = false;
         return this.c;
      }
   }

   public void g(q_2.b_2 delegate) {
      this.e = new WeakReference(delegate);
   }

   public void h(TextAppearance textStyle, Context context) {
      // Only a change of reference acts; the drawable state is copied from the delegate before the
      // draw state is applied, and the delegate is notified even when the new style is null.
      if (this.f != textStyle) {
         this.f = textStyle;
         if (textStyle != null) {
            textStyle.updateMeasureState(context, this.a, this.b);
            q_2.b_2 delegate = (q_2.b_2)this.e.get();
            if (delegate != null) {
               this.a.drawableState = delegate.getState();
            }

            textStyle.updateDrawState(context, this.a, this.b);
            this.d = true;
         }

         q_2.b_2 delegate = (q_2.b_2)this.e.get();
         if (delegate != null) {
            delegate.a();
            delegate.onStateChange(delegate.getState());
         }
      }

   }

   public void i(boolean dirty) {
      this.d = dirty;
   }

   /**
    * Requires h to have set a non-null appearance first, since f is dereferenced.
    */
   public void j(Context context) {
      this.f.updateDrawState(context, this.a, this.b);
   }

   public interface b_2 {
      void a();

      int[] getState();

      boolean onStateChange(int[] state);
   }
}
