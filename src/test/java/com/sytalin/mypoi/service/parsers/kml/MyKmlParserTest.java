/*
 * Tests the parsing an import depends on. A KML string is fed through XmlPullParser into
 * MyKmlParser, then ParserUtils.extractOptions turns the parsed containers into OptionsWrapper
 * points and lines with resolved styles. The icons are saved into the database beforehand under
 * their href names. The second test checks that plain text and HTML both fail to parse.
 */
package com.sytalin.mypoi.service.parsers.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sytalin.mypoi.data.db.DbHelper;
import com.sytalin.mypoi.service.kml.OptionsWrapper;
import com.sytalin.mypoi.utils.IconUtils;
import com.sytalin.mypoi.utils.KmzInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The parser rules an import rests on, through ParserUtils over MyKmlParser with the app's
 * database. The icons are saved first, as a KMZ's icons are, so nothing is downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MyKmlParserTest {

    /**
     * Style s is defined on the Document and again inside the first Folder. "plain id" refers to
     * it without '#', "style map" goes through StyleMap m, and the second Folder defines no style
     * of its own. That gives four points and one line.
     */
    private static final String KML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <kml xmlns="http://www.opengis.net/kml/2.2"><Document>
              <Style id="s"><IconStyle><scale>0.5</scale><Icon><href>doc.png</href></Icon></IconStyle>
                <LabelStyle><scale>2</scale></LabelStyle></Style>
              <Style id="n"><IconStyle><Icon><href>normal.png</href></Icon></IconStyle></Style>
              <StyleMap id="m"><Pair><key>normal</key><styleUrl>#n</styleUrl></Pair>
                <Pair><key>highlight</key><styleUrl>#s</styleUrl></Pair></StyleMap>
              <Placemark><name>plain id</name><styleUrl>s</styleUrl><Point><coordinates>17.1,48.1,0</coordinates></Point></Placemark>
              <Placemark><name>style map</name><description><![CDATA[<b>x</b>]]></description><styleUrl>#m</styleUrl>
                <Point><coordinates> 17.2,48.2 </coordinates></Point></Placemark>
              <Folder><Style id="s"><IconStyle><Icon><href>folder.png</href></Icon></IconStyle></Style>
                <Placemark><name>in folder</name><styleUrl>#s</styleUrl><Point><coordinates>17.3,48.3</coordinates></Point></Placemark>
              </Folder>
              <Folder><Placemark><name>sibling folder</name><styleUrl>#s</styleUrl><Point><coordinates>17.4,48.4</coordinates></Point></Placemark>
                <Placemark><styleUrl>#s</styleUrl><LineString><coordinates>17.0,48.0,0 17.5,48.5,0</coordinates></LineString></Placemark>
              </Folder>
            </Document></kml>
            """;

    private static MyKmlParser parse(String document) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Element names are read as written, without namespace resolution.
        factory.setNamespaceAware(false);
        XmlPullParser xpp = factory.newPullParser();
        // A null encoding lets the parser take the encoding from the XML declaration.
        xpp.setInput(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), null);
        MyKmlParser parser = new MyKmlParser(xpp);
        // parseKml must run before getContainers or extractOptions can see anything.
        parser.parseKml();
        return parser;
    }

    @Test
    public void stylesResolveInnermostFirstAndPointsAndLinesAreTold() throws Exception {
        for (String icon : new String[]{"doc.png", "normal.png", "folder.png"}) {
            IconUtils.getInstance().saveIconData(icon, new byte[]{1, 2, 3});
        }
        MyKmlParser parser = parse(KML);
        // the IconStyle's scale, not the LabelStyle's
        assertEquals(0.5, parser.getContainers().iterator().next().getStyle("#s").getIconScale(), 0);
        // An empty KmzInputStream: the icons come from the rows saved above, not from zip entries.
        Set<OptionsWrapper> options = new ParserUtils(DbHelper.getInstance()).extractOptions(parser, new KmzInputStream());

        Map<String, String> icons = new HashMap<>();
        OptionsWrapper line = null;
        // Points carry marker options; the single line has none, so it lands in line.
        for (OptionsWrapper option : options) {
            if (option.getOptions() != null) {
                icons.put(option.getTitle(), option.getStyle().getIconUrl());
            } else {
                line = option;
            }
        }
        assertEquals(5, options.size());
        // "s" without '#' still resolves to the Document's style, so doc.png.
        assertEquals("doc.png", icons.get("plain id"));
        // The map's normal pair leads to style n, not the highlight pair's s.
        assertEquals("normal.png", icons.get("style map"));
        // The Folder's own s shadows the Document's s for its placemarks.
        assertEquals("folder.png", icons.get("in folder"));
        // The first Folder's s does not leak into a sibling Folder, so the Document's s applies.
        assertEquals("doc.png", icons.get("sibling folder"));
        assertEquals("doc.png", line.getStyle().getIconUrl());
        // The altitudes are dropped and the pairs joined by a space: "17.0,48.0,0 17.5,48.5,0"
        // becomes "17.0,48.0 17.5,48.5".
        assertEquals("17.0,48.0 17.5,48.5", line.generateLineString(","));

        OptionsWrapper styleMap = options.stream().filter(o -> "style map".equals(o.getTitle())).findFirst().get();
        // CDATA is unwrapped to its raw HTML, and the padded " 17.2,48.2 " still gives lat 48.2
        // and lon 17.2.
        assertEquals("<b>x</b>", styleMap.getSnippet());
        assertEquals(48.2, styleMap.getPosition().latitude, 0);
        assertEquals(17.2, styleMap.getPosition().longitude, 0);
    }

    @Test
    public void aDocumentThatIsNotKmlFails() {
        // Neither input has a kml root: plain text and well-formed HTML both throw.
        assertThrows(XmlPullParserException.class, () -> parse("just some text, named x.kml"));
        assertThrows(XmlPullParserException.class, () -> parse("<html><body>no kml</body></html>"));
    }
}
