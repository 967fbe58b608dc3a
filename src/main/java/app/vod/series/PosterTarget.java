package app.vod.series;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Puts the loaded poster into the details overview. On failure it shows the fragment's
 * placeholder.
 */
public final class PosterTarget extends c5.c_2<Bitmap> {
   public final SeriesDetailFragment fragment;
   public final Drawable placeholder;
   
   public PosterTarget(SeriesDetailFragment fragment, Drawable placeholder) {
     this.fragment = fragment;
     this.placeholder = placeholder;
   }

   /**
    * Nothing is shown while loading.
    */
   @Override
   public void h(Drawable placeholder) {
   }

   @Override
   public void e(Drawable errorDrawable) {
     fragment.detailsOverview.f(placeholder);
   }

   @Override
   public void a(Object var) {
      Bitmap resource = (Bitmap)var;
      androidx.leanback.widget.q_2 overview = fragment.detailsOverview;
      Context context = fragment.getActivity();
      // Wraps the bitmap with the activity's resources, so the fragment must still have an
      // activity here.
      overview.c = new BitmapDrawable(context.getResources(), resource);
      overview.c();
      fragment.v.d(fragment.s);
   }
   
}
