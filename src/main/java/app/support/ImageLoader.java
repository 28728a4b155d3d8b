package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import l3.c_2;

/**
 * Glide wrappers. Network URLs carry the stored Authorization header and a product header.
 */
public abstract class ImageLoader {
    //Declares the callback interface
    public interface BitmapCallback {
        /**
         * Called only when a bitmap loads successfully. Nothing is reported on failure or clear.
         */
        void onBitmapLoaded(Bitmap bitmap, m3.d_2<? super Bitmap> transition);
    }

    public static void loadImage(Context context, String imageUrl, ImageView imageView, BitmapCallback callback) {
        // The check is case-insensitive and also matches https. Any other string, such as a file
        // path or content URI, is loaded without headers. A null URL throws here.
        if (imageUrl.toLowerCase().startsWith("http")) {
            a3.h_2 glideUrl = new a3.h_2(imageUrl, new a3.k_2.a_2()
                    .b("Authorization", PrefsHelper.getAuthorization(context))
                    .b("product", "android").c());
            ((RequestBuilder) ((RequestBuilder) Glide.t(context)
                    .f().D0(glideUrl)
                    .f0(0.5f))
                    .f(w2.j_2.b))
                    .w0(new c_2<Bitmap>() {
                        @Override
                        public void i(@NonNull Bitmap bitmap, m3.d_2<? super Bitmap> transition) {
                            callback.onBitmapLoaded(bitmap, transition);
                        }

                        // Clearing the target does nothing because the bitmap is only handed to
                        // the callback.
                        @Override
                        public void k(Drawable drawable) {
                        }
                    });
        } else {
            ((RequestBuilder) ((RequestBuilder) Glide.t(context)
                    .f().E0(imageUrl))
                    .f0(0.5f)
                    .f(w2.j_2.b))
                    .w0(new c_2<Bitmap>() {
                        @Override
                        public void i(@NonNull Bitmap bitmap, m3.d_2<? super Bitmap> transition) {
                            callback.onBitmapLoaded(bitmap, transition);
                        }

                        @Override
                        public void k(Drawable drawable) {
                        }
                    });
        }
    }

    public static void loadImageResource(Context context, int imageRes, ImageView imageView) {
        ((RequestBuilder) Glide.t(context)
                .f().C0(imageRes)
                .f(w2.j_2.a))
                .w0(new l3.b_2(imageView) {
                    @Override
                    public void i(@NonNull Bitmap resource, @Nullable m3.d_2<? super Bitmap> transition) {
                        super.i(resource, transition);
                    }
                });
    }

    /**
     * Headers are always attached here, whatever the URL scheme.
     */
    public static void loadImageWithPlaceholder(Context context, String imageUrl, ImageView imageView, int placeHolderRes) {
        a3.h_2 glideUrl = new a3.h_2(imageUrl, new a3.k_2.a_2()
                .b("Authorization", PrefsHelper.getAuthorization(context))
                .b("product", "android").c());

        ((RequestBuilder) ((RequestBuilder) ((RequestBuilder) Glide.t(context)
                .s(glideUrl)
                .I0(f3.k_2.j()))
                .f0(0.5f))
                .f(w2.j_2.a))
                .i(placeHolderRes)
                .z0(imageView);
        // The view is shown at once, not after loading, so the placeholder is visible while the
        // request runs.
        imageView.setVisibility(View.VISIBLE);
    }
}
