/*
 * Exports saved POI collections as KMZ archives and shares them. exportWaypoints either starts the
 * export purchase or opens ExportLayersActivity; doExport then writes one KMZ per saved collection
 * into the cache folder and offers them through a share chooser. Each archive is built by
 * createKml, which writes a KML entry through the shared xmlSerializer field in a fixed order:
 * header, one Placemark per wrapper, then StyleMap and Style pairs for the styles collected on the
 * way. It then adds one PNG per style under files/. Because xmlSerializer and styles are fields of
 * the single shared instance, one export must finish before the next starts.
 */
package com.sytalin.mypoi.service.kml;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.sytalin.mypoi.PoiApplication;
import com.sytalin.mypoi.R;
import com.sytalin.mypoi.billing.ProductUtils;
import com.sytalin.mypoi.data.model.Description;
import com.sytalin.mypoi.data.model.PoiCollection;
import com.sytalin.mypoi.exceptions.BaseException;
import com.sytalin.mypoi.fileexplorer.FileData;
import com.sytalin.mypoi.service.Dialogs;
import com.sytalin.mypoi.service.LoadDataUtil;
import com.sytalin.mypoi.service.parsers.kml.data.WaypointStyle;
import com.sytalin.mypoi.ui.map.ExportLayersActivity;
import com.sytalin.mypoi.ui.map.MapsActivity;
import com.sytalin.mypoi.utils.IconUtils;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class Kml {

    public final static String NS_KML_22 = "http://www.opengis.net/kml/2.2";
    private final static String SCHEMA = "";
    public final static String NS_SCHEMA = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String MY_POI_EXPORTED_DATA = "MyPoi_waypoints.kml";
    private static final String FOLDER_NAME = "export";
    /**
     * Zip folder holding the icons; style hrefs and icon entries are both built as ICONS_FOLDER +
     * style id + ICON_PNG, so the two must stay in step.
     */
    public static final String ICONS_FOLDER = "files/";
    public static final String ICON_PNG = ".png";
    private static final double ICON_SCALE_DEVICE = 0.3;
    /**
     * Written as the IconStyle scale of every style in exported files.
     */
    private static final double ICON_SCALE_EXPORT = 1.0;

    public static Kml instance = new Kml();
    /**
     * Localized category title, written as the Document name of each exported file.
     */
    private String category = PoiApplication.getResourceString(R.string.myPoiCategory);
    private XmlSerializer xmlSerializer;
    /**
     * Styles met while writing the current document; being a set, styles equal by equals yield one
     * StyleMap and one icon entry however many placemarks use them.
     */
    private Set<WaypointStyle> styles;

    private Kml(){}

    public static Kml getInstance(){
        return instance;
    }

    private void createKml(Collection<OptionsWrapper> data, String docName, File file, String documentName, double iconScale) {
        // The target file is created or overwritten; any failure, including XML errors, is
        // rethrown wrapped in BaseException, and the stream is closed either way.
        try (ZipOutputStream out = createOutputStream(file); ){
            // The KML goes into a single entry named after the document, followed by the icon
            // entries that the inner createKml adds.
            ZipEntry zipEntry = new ZipEntry(documentName + ".kml");
            out.putNextEntry(zipEntry);
            createKml(data, docName, documentName, out, iconScale);
            out.closeEntry();
        } catch (Exception e) {
            throw new BaseException(e);
        }
    }

    private ZipOutputStream createOutputStream(File file) throws IOException {
        return new ZipOutputStream(new FileOutputStream(file));
    }

    private void createKml(Collection<OptionsWrapper> markers, String docName, String documentName, ZipOutputStream out, double iconScale) throws XmlPullParserException, IOException {
        initKml(docName, documentName, out);
        // The style set is rebuilt per archive and seeded with the default style, so the default
        // icon is written even when every placemark has its own style.
        styles = new HashSet<>();
        styles.add(IconUtils.getInstance().getDefaultStyle());
        for(OptionsWrapper m : markers){
            marker2Kml(m);
        }
        // Styles are emitted after the placemarks because the set is only complete once every
        // marker has been written.
        finalizeKml(iconScale);

        // finalizeKml has already flushed the serializer, so all KML text is in the entry before
        // it is closed and the icon entries begin.
        out.closeEntry();
        writeIcons(out);
    }

    private void writeIcons(ZipOutputStream out) throws IOException {
        // The icon folder is added as its own directory entry before the icon files.
        out.putNextEntry(new ZipEntry(ICONS_FOLDER));
        byte[] icon;
        for (WaypointStyle style : styles) {
            icon = style.getIcon();
            // A style without icon bytes falls back to the default style's icon, still stored
            // under this style's id so its Style href resolves.
            if (icon == null || icon.length == 0) {
                icon = IconUtils.getInstance().getDefaultStyle().getIcon();
            }

            // If even the default icon is empty, no file is written for this style.
            if (icon != null && icon.length > 0) {
                out.putNextEntry(new ZipEntry(ICONS_FOLDER + getStyleId(style) + ICON_PNG));
                out.write(icon);
                out.closeEntry();
            }
        }
        out.closeEntry();
    }

    protected void initKml(String docName, String documentName, OutputStream out) throws XmlPullParserException, IOException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

        // Prepare the serialization of the XML
        xmlSerializer = factory.newSerializer();
        xmlSerializer.setOutput(out, "UTF-8");

        xmlSerializer.startDocument("UTF-8", null);
        xmlSerializer.setPrefix("xsi", NS_SCHEMA);
        xmlSerializer.setPrefix("kml", NS_KML_22);
        xmlSerializer.startTag(SCHEMA, "kml");
        xmlSerializer.attribute(NS_SCHEMA, "schemaLocation", NS_KML_22 + " http://schemas.opengis.net/kml/2.2.0/ogckml22.xsd");
        xmlSerializer.attribute(null, "xmlns", NS_KML_22);
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        xmlSerializer.startTag(SCHEMA, "Document");
        printTag("name", docName);
        printTag("description", documentName);

    }


    private void finalizeKml(double iconScale) throws IOException {

        addStyleMap(iconScale);

        xmlSerializer.endTag(SCHEMA, "Document");
        xmlSerializer.endTag(SCHEMA, "kml");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
    }

    private void closeFolder() throws IOException {
        xmlSerializer.endTag(SCHEMA, "Folder");
    }

    private void addStyleMap(double iconScale) throws IOException {
        for (WaypointStyle s : styles) {
            addStyleMap(s, iconScale);
        }
    }

    private void addStyleMap(WaypointStyle waypointStyle, double iconScale) throws IOException {
        xmlSerializer.startTag(SCHEMA, "StyleMap");
        // Example: a style whose id hashes to 42 gets StyleMap id 42, Styles 42-normal and
        // 42-highlight, and icon href files/42.png.
        String id = getStyleId(waypointStyle);
        String filename = ICONS_FOLDER + id + ICON_PNG;
        xmlSerializer.attribute(SCHEMA, "id", id);

        pair("normal", "#" + id + "-normal");
        pair("highlight", "#" + id + "-highlight");

        xmlSerializer.endTag(SCHEMA, "StyleMap");

        // The normal variant sets label scale 0.0, hiding the name until the placemark is
        // highlighted; the highlight variant uses 1.0.
        style(id, true, filename, iconScale);
        style(id, false, filename, iconScale);
    }

    private void style(String id, boolean normal, String href, double iconScale) throws IOException {
        xmlSerializer.startTag(SCHEMA, "Style");
        xmlSerializer.attribute(SCHEMA, "id", id + (normal ? "-normal" : "-highlight"));
        xmlSerializer.startTag(SCHEMA, "IconStyle");

        printTag("heading", "0.0");
        printTag("scale", Double.toString(iconScale));
        xmlSerializer.startTag(SCHEMA, "Icon");
        printTag("href", href);
        printTag("refreshInterval", "0.0");
        printTag("viewRefreshTime", "0.0");
        printTag("viewBoundScale", "0.0");
        xmlSerializer.endTag(SCHEMA, "Icon");

        xmlSerializer.endTag(SCHEMA, "IconStyle");

        xmlSerializer.startTag(SCHEMA, "LabelStyle");
        printTag("scale", normal ? "0.0" : "1.0");
        xmlSerializer.endTag(SCHEMA, "LabelStyle");

        xmlSerializer.endTag(SCHEMA, "Style");
    }

    private void printTag(String name, String value) throws IOException {
        xmlSerializer.startTag(SCHEMA, name);
        // A null value becomes an empty element rather than a missing one.
        xmlSerializer.text(value != null ? value : "");
        xmlSerializer.endTag(SCHEMA, name);
    }

    private void pair(String key, String styleurl) throws IOException {
        xmlSerializer.startTag(SCHEMA, "Pair");
        printTag("key", key);
        printTag("styleUrl", styleurl);
        xmlSerializer.endTag(SCHEMA, "Pair");
    }

    private void marker2Kml(OptionsWrapper wrapper) throws IOException {
        xmlSerializer.startTag(SCHEMA, "Placemark");
        // A null waypoint id becomes an empty id attribute.
        xmlSerializer.attribute(SCHEMA, "id", nvl(wrapper.getWaypointId()));

        // A wrapper with marker options becomes a named Point; failing that, one with polyline
        // options becomes a LineString; a wrapper with neither yields an empty Placemark.
        if(wrapper.getOptions() != null){
            printTag("name", wrapper.getOptions().getTitle());
            xmlSerializer.startTag(SCHEMA, "description");
            // The snippet goes into a CDATA section so markup in it is not escaped.
            xmlSerializer.cdsect(nvl(wrapper.getOptions().getSnippet()));
            xmlSerializer.endTag(SCHEMA, "description");
            WaypointStyle s = wrapper.getStyle();

            // Only explicit styles are added; the default is already in the set from createKml.
            if (s != null) {
                styles.add(s);
            } else {
                s = IconUtils.getInstance().getDefaultStyle();
            }

            // styleUrl points at the StyleMap id, which getStyleId derives the same way in
            // addStyleMap.
            printTag("styleUrl", "#" + getStyleId(s));

            // Write the point
            xmlSerializer.startTag(SCHEMA, "Point");
            xmlSerializer.startTag(SCHEMA, "coordinates");
            LatLng latLng = wrapper.getOptions().getPosition();
            // KML orders coordinates as longitude, latitude, altitude; altitude is always written
            // as zero, e.g. 14.42,50.08,0.000000.
            xmlSerializer.text(latLng.longitude + "," + latLng.latitude + "," + "0.000000");
            xmlSerializer.endTag(SCHEMA, "coordinates");
            xmlSerializer.endTag(SCHEMA, "Point");

        } else if(wrapper.getPolylineOptions() != null){
            xmlSerializer.startTag(SCHEMA, "LineString");
            // Line placemarks get no name, description or styleUrl; generateLineString is given a
            // comma as the separator.
            printTag("coordinates", wrapper.generateLineString(","));
            xmlSerializer.endTag(SCHEMA, "LineString");
        }

        // close Placemark
        xmlSerializer.endTag(SCHEMA, "Placemark");
    }

    private String getStyleId(WaypointStyle s) {
        // Ids come from the absolute hash code of the style's id string, so the same id always
        // maps to the same file name; a null style or null id gives default.
        return (s != null && s.getId() != null) ? Integer.toString(Math.abs(s.getId().hashCode())) : "default";
    }

    public void exportWaypoints() {
        MapsActivity mapsActivity = PoiApplication.getMapsActivity();
        // Without ownership of the export or full product, the export purchase is started instead
        // and nothing is exported.
        if (!ProductUtils.isOwn(
                ProductUtils.Products.EXPORT.getProduct(),
                ProductUtils.Products.FULL.getProduct())) {
            ProductUtils.purchase(ProductUtils.Products.EXPORT.getProduct());
        }else {
            getCollectionAndExport(mapsActivity);
        }
    }

    private void getCollectionAndExport(Activity activity) {
        // ExportLayersActivity receives all descriptions wrapped in a FileData under the extra
        // selected.
        Intent intent = new Intent(activity, ExportLayersActivity.class);
        Collection<Description> descriptions = LoadDataUtil.getInstance().getDescriptions(null);
        intent.putExtra("selected", new FileData(descriptions));
        activity.startActivity(intent);
    }

    public void doExport(List<PoiCollection> exportables){
        final MapsActivity activity = PoiApplication.getMapsActivity();
        Resources r = activity.getResources();
        // Collections that are still new produce no URI, so the list can be shorter than
        // exportables or empty.
        ArrayList<Uri> exportLayers = prepareExportList(activity, exportables);

        if(!exportLayers.isEmpty()){
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, PoiApplication.getResourceString(R.string.exportedCollections));
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, exportLayers);
            shareIntent.setType("application/vnd.google-earth.kmz");
            // Read permission on the URIs is granted to the chosen app, which it needs to open the
            // FileProvider content URIs.
            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, r.getText(R.string.export)));
        } else {
            // When nothing could be exported, a dialog reports that there is no file.
            Dialogs.showMessageDialog(activity, r.getString(R.string.poi_file_not_exists));
        }
    }

    private ArrayList<Uri> prepareExportList(MapsActivity activity, List<PoiCollection> exportables) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (PoiCollection exportable : exportables) {
            if (!exportable.isNew()) uris.add(prepareExportFileUri(activity, exportable));
        }
        return uris;
    }

    /**
     * Only saved collections come here: a new one produces no file.
     */
    private Uri prepareExportFileUri(Context context, PoiCollection collection) {
        File file = null;
        if(!collection.isNew()) {
            Collection<OptionsWrapper> markers = collection.loadOptions();
            String documentName = collection.createDocumentName();
            String fileName = documentName + ".kmz";
            // Archives go to the export folder under the cache directory as documentName.kmz and
            // are regenerated on each export.
            file = getFile(context.getCacheDir(), fileName);
            createKml(markers, category, file, documentName, ICON_SCALE_EXPORT);
            context.getFileStreamPath(fileName);
        }
        // From Android N, file URIs may not be handed to other apps, so a FileProvider content URI
        // under the app authority is used; older versions get a plain file URI.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(context, "com.sytalin.mypoi", file) :
                Uri.fromFile(file);
    }

    private File getFile(final File parent, final String fileName) {
        File mypoifolder = new File(parent, FOLDER_NAME);
        // The folder is made readable and traversable by all only when it is first created.
        if(!mypoifolder.exists()){
            mypoifolder.mkdirs();
            mypoifolder.setReadable(true, false);
            mypoifolder.setExecutable(true, false);
        }
        File file = new File(mypoifolder, fileName);
        file.setReadable(true, false);
        return file;
    }

    /**
     * Maps null to an empty string for values written into attributes and CDATA.
     */
    private String nvl(String text){
        return text ==  null ? "" : text;
    }
}
