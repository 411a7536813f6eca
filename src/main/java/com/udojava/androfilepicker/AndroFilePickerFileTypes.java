/*
 * Maps a file to a drawable icon id by its extension, ignoring case, with fallbacks for folders
 * and unknown types. The static table is filled once when the class loads and is only read
 * afterwards.
 */
package com.udojava.androfilepicker;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AndroFilePickerFileTypes {
    /**
     * Keys are upper-case extensions that include the leading dot. A repeated put with the same
     * key just replaces the stored value.
     */
    private static Map<String, Integer> fileExtMap = new HashMap<String, Integer>();

    static {
        fileExtMap.put(".PDF", R.drawable.ic_adobe_pdf_document_01);
        fileExtMap.put(".RAR", R.drawable.ic_compressed_file_rar_01);
        fileExtMap.put(".SIT", R.drawable.ic_compressed_file_sit_01);
        fileExtMap.put(".ZIP", R.drawable.ic_compressed_file_zip_01);
        fileExtMap.put(".XLS", R.drawable.ic_document_microsoft_excel_01);
        fileExtMap.put(".XLSX", R.drawable.ic_document_microsoft_excel_01);
        fileExtMap.put(".PPT", R.drawable.ic_document_microsoft_powerpoint_01);
        fileExtMap.put(".PPTX", R.drawable.ic_document_microsoft_powerpoint_01);
        fileExtMap.put(".DOC", R.drawable.ic_document_microsoft_word_01);
        fileExtMap.put(".DOCX", R.drawable.ic_document_microsoft_word_01);
        fileExtMap.put(".TXT", R.drawable.ic_document_text_01);
        fileExtMap.put(".AIFF", R.drawable.ic_file_audio_aiff_01);
        fileExtMap.put(".MP3", R.drawable.ic_file_audio_mp3_01);
        fileExtMap.put(".WAV", R.drawable.ic_file_audio_wav_01);
        fileExtMap.put(".WMA", R.drawable.ic_file_audio_wma_01);
        fileExtMap.put(".3GP", R.drawable.ic_file_video_3gp_01);
        fileExtMap.put(".AVI", R.drawable.ic_file_video_avi_01);
        fileExtMap.put(".MOV", R.drawable.ic_file_video_mov_01);
        fileExtMap.put(".MPG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MP4", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MPEG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".MPEG", R.drawable.ic_file_video_mpeg_01);
        fileExtMap.put(".WMA", R.drawable.ic_file_audio_wma_01);
        fileExtMap.put(".BMP", R.drawable.ic_image_bmp_01);
        fileExtMap.put(".GIF", R.drawable.ic_image_gif_01);
        fileExtMap.put(".JPG", R.drawable.ic_image_jpeg_01);
        fileExtMap.put(".JPEG", R.drawable.ic_image_jpeg_01);
        fileExtMap.put(".PNG", R.drawable.ic_image_png_01);
        fileExtMap.put(".TIF", R.drawable.ic_image_tiff_01);
        fileExtMap.put(".TIFF", R.drawable.ic_image_tiff_01);
        fileExtMap.put(".HTML", R.drawable.ic_web_html_01);
        fileExtMap.put(".HTM", R.drawable.ic_web_html_01);
        fileExtMap.put(".XML", R.drawable.ic_web_xml_01);
    }

    public static int getIconResourceId(File file) {
        int result = 0;

        if (!file.isDirectory()) {
            // Upper-casing with Locale.ROOT keeps the match independent of the device locale, so
            // "a.pdf" becomes "A.PDF" and matches ".PDF".
            String nameToMatch = file.getName().toUpperCase(Locale.ROOT);
            // Each key has one dot, at its start, so no key is a suffix of another and at most one
            // key can match. HashMap iteration order therefore never changes the result: "x.TIFF"
            // matches ".TIFF" but not ".TIF".
            for (Map.Entry<String, Integer> entry : fileExtMap.entrySet()) {
                if (nameToMatch.endsWith(entry.getKey())) {
                    result = entry.getValue();
                    break;
                }
            }

            // 0 marks "no match". Names with an unknown extension or no extension get the blank
            // document icon.
            if (result == 0) {
                result = R.drawable.ic_document_blank_01;
            }
        } else {
            // A directory gets the folder icon whatever its name, even one named "photos.zip".
            result = R.drawable.ic_folder_01;
        }

        return result;
    }
}
