/*
 * Models a named range of pages within a catalog, with a width and height, and maps it to a row of
 * the sections table through getInsertValues and the column names declared here. Its online and
 * local locations are those of its first page, resolved by the CatalogID. Static helpers find the
 * section whose inclusive page range holds an article's page. They also pick a section's color and
 * thumbnail by looking its name up in a resource array whose indexes line up with the color and
 * thumbnail arrays.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;
import android.content.Context;

import com.velrotor.reader.R;
import com.velrotor.reader.fragments.helper.ImageContainer;
import com.velrotor.reader.model.Bitmaps;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.io.Serializable;
import java.util.List;

public class Section implements Container, Serializable, ImageContainer, PaperPart {

    private static final long serialVersionUID = 3529521096365503434L;

    private static final String TAG = Section.class.toString();

    public static final String SECTION_TABLE_NAME = "sections";

    /**
     * Rows belong to a catalog: ON DELETE CASCADE removes them when the referenced catalogs row is
     * deleted.
     */
    public static final String CREATE_SECTION_TABLE = "CREATE TABLE IF NOT EXISTS " + SECTION_TABLE_NAME +
            " (catalogID int, first int, last int, width int, " +
            "height int, name text, " +
            "FOREIGN KEY(catalogID) REFERENCES catalogs(catalogID) ON DELETE CASCADE)";

    public static final String FIRST = "first";
    public static final String LAST = "last";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String NAME = "name";

    private final CatalogID catalogID;
    /**
     * first and last are page numbers of an inclusive range, as findArticleSection tests both ends
     * with >= and <=.
     */
    private final int first, last, width, height;
    private final String name;

    public Section(final CatalogID catalogID, final int first, final int last, final int width, final int height, final String name) {
        this.catalogID = catalogID;
        this.first = first;
        this.last = last;
        this.width = width;
        this.height = height;
        this.name = name;
    }

    @Override
    public int getFirst() {
        return first;
    }

    @Override
    public int getLast() {
        return last;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public CatalogID getCatalogID() {
        return catalogID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTableName() {
        return SECTION_TABLE_NAME;
    }

    @Override
    public ContentValues getInsertValues() {
        // Keys match the columns of CREATE_SECTION_TABLE; the catalog is stored as its database
        // ID, not as the CatalogID object.
        ContentValues values = new ContentValues();
        values.put("catalogID", catalogID.getDatabaseID());
        values.put(FIRST, first);
        values.put(LAST, last);
        values.put(WIDTH, width);
        values.put(HEIGHT, height);
        values.put(NAME, name);
        return values;
    }

    @Override
    public String toString() {
        return name + " (" + first + ", " + last + ")";
    }

    @Override
    public String getOnlineLocation(final Context context, final Bitmaps bitmaps) {
        // The section is located by its first page, so its image is the one of that page.
        return catalogID.getOnlineFileLocation(context, bitmaps, getFirst());
    }

    @Override
    public String getLocalLocation(final Context context, final Bitmaps bitmaps) {
        return catalogID.getLocalFileLocation(context, bitmaps, getFirst());
    }

    @Override
    public String getTitle(final Context context) {
        return getName();
    }

    public static Section findArticleSection(final Context context, final Article article) {
        // Sections are checked in the order the database helper returns them and the first whose
        // range holds the page wins; for page 5 with ranges 1–4 and 5–8 the second is returned,
        // and with no match the result is null.
        final List<Section> sections = DatabaseHelper.getDatabaseHelper(context).getSections(article.getCatalogID());

        for (Section section: sections) {

            int pageNbr = article.getPage();

            if (pageNbr >= section.getFirst() && pageNbr <= section.getLast()) {
                return section;
            }

        }

        return null;
    }

    public static int getSectionColor(final Context context, final Section section) {
        // The default color is kept when the section is null or its name is not in
        // section_name_colors.
        int color = context.getResources().getColor(R.color.section_default_color);
        if (section != null) {
            // Names are matched exactly, case included, and the matching index n picks entry n of
            // section_colors; a name at index 2 takes the third color.
            String[] sectionColors = context.getResources().getStringArray(R.array.section_name_colors);
                for (int n=0; n<sectionColors.length; n++) {
                    if (section.getName().equals(sectionColors[n])) {
                        color = ResourcesUtilities.getArrayColorResourceId(context, R.array.section_colors, n);
                        break;
                }
            }
        }
        return color;
    }

    public static int getSectionImageThumb(final Context context, final Section section) {
        // Zero is returned for a null section or an unknown name, so callers get no image resource
        // in that case.
        int image = 0;
        if (section != null) {
            String[] sectionColors = context.getResources().getStringArray(R.array.section_name_colors);
            for (int n = 0; n < sectionColors.length; n++) {
                if (section.getName().equals(sectionColors[n])) {
                    // Same index lookup as for the color, but into section_thumbs.
                    image = ResourcesUtilities.getArrayResourceId(context, R.array.section_thumbs, n);
                    break;
                }
            }
        }
        return image;
    }
}
