/*
 * Maps recognised file kinds to a numeric category, a thumbnail drawable, a default extension and
 * a flag for whether the kind is offered in the file chooser. A File or file name is classified
 * through fromFile and fromFileName, which test the upper-cased name against each constant's name
 * in declaration order and fall back to RAW. fromInt and matchesTypeOrdinals work with ordinals,
 * so reordering constants changes which constant an ordinal resolves to. Categories are the powers
 * of two from 1 to 32, with 0 for RAW and FOLDER, and FileCategoryTabs turns a category into a tab
 * title or a label. MediaTag lists metadata keys, each with search and display flags.
 */
package fennevio.apps.undelete.storage;

import fennevio.apps.undelete.R;

import java.io.File;
import java.util.Locale;

import tiny.lib.misc.annotation.marker.Cacheable;
import tiny.lib.misc.annotation.marker.Marker;
import tiny.lib.misc.InstanceFactory;

@Marker
@Cacheable
public enum FileType {

	/* @formatter:off */
	RAW(0, R.drawable.file_type_raw, false), 
	BMP(1, R.drawable.file_format_bmp, true), 
	JPG(1, R.drawable.file_format_jpg, true), 
	PNG(1, R.drawable.file_format_png, true), 
	MNG(1, R.drawable.file_format_png, true), 
	JNG(1, R.drawable.file_format_png, true),

	MP3(2, R.drawable.file_format_mp3, true), 
	OGG(2, R.drawable.file_type_audio, true), 
	OGM(2, R.drawable.file_type_audio, true), 
	WAV(2, R.drawable.file_format_wav, true), 
	FLAC(2, R.drawable.file_type_audio, true), 
	AMR(2, R.drawable.file_type_audio, true),

	MP4(4, R.drawable.file_format_mpeg, true), 
	/**
	 * The name MP4A differs from the extension, so the explicit "m4a" is what getExtension
	 * returns; category 2 groups it with audio rather than video.
	 */
	MP4A(2, R.drawable.file_format_mpeg, "m4a", true),

	PDF(8, R.drawable.file_format_pdf, true), 
	ZIP(16, R.drawable.file_format_zip, true), 
	APK(16, R.drawable.file_format_zip, true), 
	EPUB(32, R.drawable.file_type_text, true),

	SXC(8, R.drawable.file_type_text, true), 
	SXD(8, R.drawable.file_type_text, true), 
	SXI(8, R.drawable.file_type_text, true), 
	SXW(8, R.drawable.file_type_text, true), 
	ODT(8, R.drawable.file_format_doc, true), 
	ODG(8, R.drawable.file_type_text, true), 
	ODS(8, R.drawable.file_type_text, true), 
	ODP(8, R.drawable.file_type_text, true), 
	DOCX(8, R.drawable.file_format_doc, true), 
	XLSX(8, R.drawable.file_format_xls, true), 
	PPTX(8, R.drawable.file_format_ppt, true), 
	LOG(8, R.drawable.file_type_text, false), 
	TXT(8, R.drawable.file_type_text, false), 
	XML(8, R.drawable.file_type_text, false),
	
	JAR(16, R.drawable.file_format_zip, true),
	
	

	AVI(4, R.drawable.file_format_avi, true), 
	MKV(4, R.drawable.file_type_video, true), 
	SRT(4, R.drawable.file_type_video, false),

	GIF(1, R.drawable.file_format_gif, true), 
	
	FOLDER(0, R.drawable.file_folder, false),
	
	ICO(1, R.drawable.file_type_raw, false), 
	KOALA(1, R.drawable.file_type_raw, false), 
	LBM(1, R.drawable.file_type_raw, false), 
	IFF(1, R.drawable.file_type_raw, false), 
	PBM(1, R.drawable.file_type_raw, false), 
	PCD(1, R.drawable.file_type_raw, false), 
	PCX(1, R.drawable.file_type_raw, false), 
	PGM(1, R.drawable.file_type_raw, false), 
	PPM(1, R.drawable.file_type_raw, false), 
	RAS(1, R.drawable.file_type_raw, false), 
	TGA(1, R.drawable.file_type_raw, false), 
	TIFF(1, R.drawable.file_type_raw, false), 
	WBMP(1, R.drawable.file_type_raw, false), 
	XBM(1, R.drawable.file_type_raw, false), 
	XPM(1, R.drawable.file_type_raw, false), 
	DDS(1, R.drawable.file_type_raw, false), 
	HDR(1, R.drawable.file_type_raw, false), 
	FAXG3(1, R.drawable.file_type_raw, false), 
	SGI(1, R.drawable.file_type_raw, false), 
	EXR(1, R.drawable.file_type_raw, false), 
	J2K(1, R.drawable.file_type_raw, false), 
	JP2(1, R.drawable.file_type_raw, false), 
	PFM(1, R.drawable.file_type_raw, false), 
	CRW(1, R.drawable.file_type_raw, false), 
	PSD(1, R.drawable.file_type_raw, false),
	CUT(1, R.drawable.file_type_raw, false),
	PIC(1, R.drawable.file_type_raw, false),

	/**
	 * These database kinds share the "db" extension and are hidden from the chooser.
	 */
	SQLITE(8, R.drawable.file_type_text, "db", false),
	CONTACTS_DB(8, R.drawable.file_type_text, "db", false),
	MESSAGES_DB(8, R.drawable.file_type_text, "db", false),
	VIBER_MESSAGES_DB(8, R.drawable.file_type_text, "db", false),
	WHATSAPP_MESSAGES(8, R.drawable.file_type_text, "db", false),
	CALL_LOGS_DB(8, R.drawable.file_type_text, "db", false)
	;
	/* @formatter:on */

	public final int category;
	/**
	 * Null for most constants, in which case getExtension derives the extension from the constant
	 * name.
	 */
	private final String ext;
	public final int thumbResId;
	public final boolean visibleInChooser;
	/**
	 * Zero means no chooser string resource; every constant above is built through a constructor
	 * that passes 0.
	 */
	private final int chooserStringResId;

	FileType(int category, int thumbResId, boolean showInFileDialog) {
		this(category, thumbResId, null, showInFileDialog);
	}
	
	FileType(int category, int thumbResId, String ext, boolean showInFileDialog) {
		this(category, thumbResId, ext, showInFileDialog, 0);
	}
	
	/**
	 * The shorter constructors chain here, defaulting ext to null and the chooser string resource
	 * to 0.
	 */
	FileType(int category, int thumbResId, String ext, boolean showInFileDialog, int chooserNameStringResId) {
		this.category = category;
		this.ext = ext;
		this.thumbResId = thumbResId;
		this.visibleInChooser = showInFileDialog;
		this.chooserStringResId = chooserNameStringResId;
	}

	public CharSequence getChooserName() {
		// With no string resource set, the constant name itself, such as JPG, is shown.
		return this.chooserStringResId != 0 ? InstanceFactory.getString(this.chooserStringResId) : this.name();
	}
	
	public final String getExtension() {
		// For example JPG yields "jpg", while MP4A and the database kinds yield their explicit
		// "m4a" or "db"; lowering uses the default locale.
		return this.ext == null ? name().toLowerCase() : this.ext; 
	}
	
	public static FileType fromInt(int ordinal) {
		for (FileType ft : values()) {
			// Linear search over the constants, so an out-of-range value such as -1 falls through
			// to RAW instead of throwing as values()[i] would.
			if (ft.ordinal() == ordinal) {
				return ft;
			}
		}
		return RAW;
	}

	public static FileType fromFileName(final String name) {
		FileType result;
		if (name != null) {
			// Upper-casing makes the match case-insensitive, so "photo.Jpg" becomes "PHOTO.JPG"
			// and matches JPG.
			String uname = name.toUpperCase(Locale.getDefault());
			for (FileType ft : values()) {
				// Including the dot keeps overlapping suffixes apart: "A.WBMP" ends with "BMP" but
				// not with ".BMP", so it reaches WBMP rather than BMP. The first constant in
				// declaration order that matches wins.
				if (uname.endsWith("." + ft.name())) {
					// A name ending in ".folder" is not treated as a directory; FOLDER is left to
					// fromFile, which asks the file system.
					result = ft == FileType.FOLDER ? RAW : ft;
					return result;
				}
			}
		}
		result = RAW;
		return result;
	}

	public static FileType fromFile(final File file) {
		FileType result;
		if (file == null) {
			result = RAW;
		} else {
			// Directories are detected before the name is examined, and this is the only path that
			// yields FOLDER.
			result = file.isDirectory() ? FOLDER : fromFileName(file.getName());
		}
		return result;
	}

	public boolean matchesTypeOrdinals(int[] typeOrdinals) {
		// A null filter means no restriction and accepts every type, while an empty array accepts
		// none.
		if (typeOrdinals == null) {
			return true;
		}
		for (int typeOrdinal : typeOrdinals) {
			if (typeOrdinal == this.ordinal()) {
				return true;
			}
		}
		return false;
	}

	public static final class FileCategoryTabs {

		public static final int getTabTitleResId(int category) {
			// Categories without a case, such as 0 for RAW and FOLDER, fall back to the all-files
			// tab.
			int resId = R.string.tab_all;

			switch(category) {
			case 16:
				resId = R.string.tab_archives; break;
			case 1:
				resId = R.string.tab_images; break;
			case 2:
				resId = R.string.tab_audio; break;
			case 8:
				resId = R.string.tab_documents; break;
			case 4:
				resId = R.string.tab_video; break;
			case 32:
				resId = R.string.tab_books; break;
			}
			return resId;
		}
		
		public static String getCategoryName(int category) {
			// An unmatched category, such as 0, gives "NONE".
			String name = "NONE";
			
			switch(category) {
			case 16:
				name = "DOCUMENTS"; break;
			case 1:
				name = "IMAGES"; break;
			case 2:
				name = "AUDIO"; break;
			case 8:
				name = "DOCUMENTS"; break;
			case 4:
				name = "VIDEO"; break;
			case 32:
				name = "BOOKS"; break;
			}
			return name;
		}
	}

	public enum MediaTag {
		UNKNOWN,

		DATE_CREATED, CAMERA, SOFTWARE, ARTIST, COPYRIGHT, LENS, LENS_MODEL, CAMERA_OWNER,

		ALBUM, TITLE, VERSION, LAYER, BITRATE, DURATION(true, true),

		DATE, TIME,

		WIDTH(false, false), HEIGHT(false, false), DIMENSIONS(true, true),

		INT_MP3_COVER_OFFSET(false, false), 
		INT_MP3_COVER_SIZE(false, false), 
		INT_MP3_COVER_SYNC(false, false), 
		INT_MP3_COVER_OBSOLETE(false, false),

		AUTHOR(true, true);

		/**
		 * Constants declared without arguments use the no-argument constructor, which makes them
		 * displayable but not searchable. WIDTH, HEIGHT and the INT_MP3_COVER constants are
		 * neither, and DURATION, DIMENSIONS and AUTHOR are both.
		 */
		public final boolean searchable, displayable;

		private MediaTag(boolean search, boolean display) {
			this.searchable = search;
			this.displayable = display;
		}

		private MediaTag() {
			this(false, true);
		}

		/**
		 * Same linear lookup as FileType.fromInt, returning UNKNOWN for any ordinal outside the
		 * declared range.
		 */
		public static MediaTag fromInt(int ordinal) {
			for (MediaTag t : values()) {
				if (t.ordinal() == ordinal) {
					return t;
				}
			}
			return UNKNOWN;
		}
	}

}
