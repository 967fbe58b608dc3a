/*
 * Glide target that places the loaded poster bitmap into the fragment's details overview row and
 * then starts the entrance transition the fragment holds back. On a failed load it shows the
 * placeholder drawable given at construction instead.
 */
package app.vod.series;

import android.content.Context;
import androidx.leanback.widget.DetailsOverviewRow;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

public final class PosterTarget extends CustomTarget<Bitmap> {
   public final SeriesDetailFragment fragment;
   public final Drawable placeholder;
   
   public PosterTarget(SeriesDetailFragment fragment, Drawable placeholder) {
     this.fragment = fragment;
     this.placeholder = placeholder;
   }

   /**
    * Nothing is released on clear, and the drawable already set stays on the row.
    */
   @Override
   public void onLoadCleared(Drawable placeholder) {
   }

   @Override
   public void onLoadFailed(Drawable errorDrawable) {
     fragment.detailsOverview.setImageDrawable(placeholder);
   }

   @Override
   public void onResourceReady(Bitmap var, Transition<? super Bitmap> transition) {
      Bitmap resource = var;
      DetailsOverviewRow overview = fragment.detailsOverview;
      Context context = fragment.getActivity();
      // Needs the fragment attached, because getActivity supplies the Resources for the
      // BitmapDrawable. detailsOverview must already exist, which onCreate ensures by building it
      // before starting the load.
      overview.setImageDrawable(new BitmapDrawable(context.getResources(), resource));
      fragment.startEntranceTransition();
   }
   
}
