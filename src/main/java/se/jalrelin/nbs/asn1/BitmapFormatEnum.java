/*
 * Bitmap format codes, stored in BitmapSpec as an ENUMERATED value.
 */
package se.jalrelin.nbs.asn1;

public interface BitmapFormatEnum
extends EnumConstants
{
	int BITMAP_FORMAT_BMP = 0;
	int BITMAP_FORMAT_GIF = 1;
	int BITMAP_FORMAT_JPEG = 2;
}
