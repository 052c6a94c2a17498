/*
 * Makes a 64-pixel square cover in one solid colour picked from the artist name's hash, so equal
 * names always get equal colours. start shows that cover on the round profile image and also as
 * the main layout's background, using the views and Context the constructor stored.
 * createDefaultCover wraps the cover for the empty name in a drawable and needs no instance.
 */
package com.cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.FrameLayout;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Generates plain covers from an artist's name, with nothing fetched: a solid square whose colour
 * comes from the name, so two artists differ. The default cover is the one for no artist.
 */
public class CoverGenerator {

    /**
     * Side in pixels of every cover bitmap.
     */
    private static final int SIZE = 64;
    private CircleImageView profileImage;
    private FrameLayout mainLayout;
    private Context context;

    public CoverGenerator(CircleImageView profileImage, FrameLayout mainLayout, Context context) {
        this.profileImage = profileImage;
        this.mainLayout = mainLayout;
        this.context = context;
    }

    /**
     * Static, so a screen can get a starting cover before any generator exists; only the Context's
     * resources are used.
     */
    public static BitmapDrawable createDefaultCover(Context context) {
        return new BitmapDrawable(context.getResources(), createCover(""));
    }

    /**
     * Puts the artist's cover on the round profile image and as the main layout's background.
     */
    public void start(String artist) {
        // One bitmap backs both views, so they always show the same colour.
        Bitmap cover = createCover(artist);
        profileImage.setImageBitmap(cover);
        mainLayout.setBackground(new BitmapDrawable(context.getResources(), cover));
    }

    private static Bitmap createCover(String artist) {
        // ARGB_8888 has an alpha byte, which the fill sets to 0xFF. For example, "A" hashes to 65
        // (0x41) and the mask keeps it whole, so the cover is 0xFF000041. A negative hash loses
        // its sign bits to the mask, and a null artist throws on hashCode.
        Bitmap cover = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // Each channel stays below 128, so the white status text stays readable on the cover.
        cover.eraseColor(0xFF000000 | (artist.hashCode() & 0x7F7F7F));
        return cover;
    }
}
