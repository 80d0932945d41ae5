/*
 * Recognises raw image bytes as JPEG or PNG by comparing their first and last bytes with fixed hex
 * strings, and rotates a bitmap to match the EXIF orientation tag in its file. The byte checks
 * decode each hex string with Integer.decode, which accepts the "0x" prefix and upper-case digits
 * such as "0x4E". They mask every byte with 0xff so that signed bytes compare as 0 to 255.
 */
package com.selsaria.viewerplus.core.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Utils to check few aspects about images.
 *
 */
public class ImageUtils {

    /**
     * A result holder. isValid is true only when exactly one of isJPEG or isPNG is set.
     */
    public static class ImageValidator {
        public boolean isValid;
        public boolean isJPEG;
        public boolean isPNG;

        public ImageValidator() {
            this.isValid    = false;
            this.isJPEG     = false;
            this.isPNG      = false;
        }
    }

    /**
     * JPEG is tested first, so bytes matching both checks are reported as JPEG. A null array
     * throws a NullPointerException when isValidJPEG reads its length.
     */
    public static ImageValidator checkIntegrity(final byte[] byteArray) {
        ImageValidator validator = new ImageValidator();

        if(isValidJPEG(byteArray)) {
            validator.isValid   = true;
            validator.isJPEG    = true;
        } else if (isValidPNG(byteArray)) {
            validator.isValid   = true;
            validator.isPNG     = true;
        } else {
            validator.isValid = false;
        }

        return validator;
    }

    /**
     * Reads the orientation from the file at pathname, not from the bitmap. Normal, flipped or
     * unknown orientations, and any exception such as an unreadable file, all return the bitmap
     * passed in.
     */
    public static Bitmap checkImageOrientation(final String pathname, final Bitmap bmp) {
        try {
            ExifInterface exif;
            exif = new ExifInterface(pathname);

            // Rotate it if required
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    matrix.setRotate(90);
                    // createBitmap with the matrix sizes the result to the rotated bounds, so a
                    // 400x300 bitmap becomes 300x400. Passing true turns on filtering while it is
                    // transformed.
                    return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    matrix.setRotate(180);
                    return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.setRotate(270);
                    return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                }
            }
        } catch (Exception e) {
        }

        return bmp;
    }


    private static boolean isValidJPEG(final byte[] bytes) {

        String[] validStartSig  = {"0xff", "0xd8"};
        String[] validEndSig    = {"0xff", "0xd9"};

        boolean valid = false;

        // Arrays of 4 bytes or fewer are rejected even if they would match.
        if(bytes.length > 4) {

            // The mask keeps negative bytes comparable: byte -1 & 0xff gives 255, the same as
            // Integer.decode("0xff").
            if(((bytes[0] & 0xff) == Integer.decode(validStartSig[0]).intValue()) &&
                    ((bytes[1] & 0xff) == Integer.decode(validStartSig[1]).intValue())) {

                // Only the last two bytes are compared; nothing between the start and end is
                // checked.
                if(((bytes[bytes.length - 2] & 0xff) == Integer.decode(validEndSig[0]).intValue()) &&
                        ((bytes[bytes.length - 1] & 0xff) == Integer.decode(validEndSig[1]).intValue())) {
                    valid = true;
                }
            }

        }

        return valid;
    }

    private static boolean isValidPNG(final byte[] bytes) {

        String[] validStartSig  = {"0x89", "0x50", "0x4E", "0x47", "0x0D", "0x0A", "0x1A", "0x0A"};
        String[] validEndSig    = {"0x49", "0x45", "0x4E", "0x44", "0xAE", "0x42", "0x60", "0x82"};

        boolean valid = false;

        // Needs more than 16 bytes, so that the 8-byte start and 8-byte end checks never overlap.
        if(bytes.length > 16) {

            if(((bytes[0] & 0xff) == Integer.decode(validStartSig[0]).intValue()) &&
                    ((bytes[1] & 0xff) == Integer.decode(validStartSig[1]).intValue()) &&
                    ((bytes[2] & 0xff) == Integer.decode(validStartSig[2]).intValue()) &&
                    ((bytes[3] & 0xff) == Integer.decode(validStartSig[3]).intValue()) &&
                    ((bytes[4] & 0xff) == Integer.decode(validStartSig[4]).intValue()) &&
                    ((bytes[5] & 0xff) == Integer.decode(validStartSig[5]).intValue()) &&
                    ((bytes[6] & 0xff) == Integer.decode(validStartSig[6]).intValue()) &&
                    ((bytes[7] & 0xff) == Integer.decode(validStartSig[7]).intValue())) {

                // Reads the last eight bytes from length - 8 up to length - 1, in the same order
                // as validEndSig.
                if(((bytes[bytes.length - 8] & 0xff) == Integer.decode(validEndSig[0]).intValue()) &&
                        ((bytes[bytes.length - 7] & 0xff) == Integer.decode(validEndSig[1]).intValue()) &&
                        ((bytes[bytes.length - 6] & 0xff) == Integer.decode(validEndSig[2]).intValue()) &&
                        ((bytes[bytes.length - 5] & 0xff) == Integer.decode(validEndSig[3]).intValue()) &&
                        ((bytes[bytes.length - 4] & 0xff) == Integer.decode(validEndSig[4]).intValue()) &&
                        ((bytes[bytes.length - 3] & 0xff) == Integer.decode(validEndSig[5]).intValue()) &&
                        ((bytes[bytes.length - 2] & 0xff) == Integer.decode(validEndSig[6]).intValue()) &&
                        ((bytes[bytes.length - 1] & 0xff) == Integer.decode(validEndSig[7]).intValue())) {

                    valid = true;
                }
            }

        }

        return valid;
    }

}
