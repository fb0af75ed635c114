/*
 * Stand-in for the device's system font store, which Robolectric does not fill: under SDK 35
 * SystemFonts.getAvailableFonts() answers an empty set (native graphics) or fails (legacy graphics).
 * This shadow keeps Robolectric's own SystemFonts shadow of each graphics mode and answers with the
 * fonts listed in the font configuration (fonts.xml) that Robolectric's native runtime extracts
 * together with the font files, in the folder named by the system property
 * robolectric.nativeruntime.fontdir; fonts that cannot be read are left out.
 */
package stubs;

import android.graphics.fonts.Font;
import android.graphics.fonts.SystemFonts;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowNativeSystemFonts;
import org.robolectric.shadows.ShadowSystemFonts;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Implements(value = SystemFonts.class, minSdk = 29, shadowPicker = ShadowFontStore.Picker.class)
public class ShadowFontStore extends ShadowNativeSystemFonts {
    // Each graphics mode keeps Robolectric's own font shadow and adds this answer.
    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(Legacy.class, ShadowFontStore.class);
        }
    }

    @Implements(value = SystemFonts.class, minSdk = 29, shadowPicker = Picker.class)
    public static class Legacy extends ShadowSystemFonts {
        @Implementation(minSdk = 29)
        protected static Set<Font> getAvailableFonts() {
            return ShadowFontStore.getAvailableFonts();
        }
    }

    @Implementation(minSdk = 29)
    protected static Set<Font> getAvailableFonts() {
        Set<Font> fonts = new LinkedHashSet<>();
        String dir = System.getProperty("robolectric.nativeruntime.fontdir");
        File config = dir == null ? null : new File(dir, "fonts.xml");
        if (config == null || !config.isFile()) {
            return fonts;
        }
        NodeList families;
        try {
            families = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(config).getElementsByTagName("family");
        } catch (Exception e) {
            return fonts;
        }
        for (int i = 0; i < families.getLength(); i++) {
            Element family = (Element) families.item(i);
            NodeList items = family.getElementsByTagName("font");
            for (int j = 0; j < items.getLength(); j++) {
                Element item = (Element) items.item(j);
                StringBuilder axes = new StringBuilder();
                String name = "";
                for (Node child = item.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        name += child.getNodeValue().trim();
                    } else if (child instanceof Element && "axis".equals(child.getNodeName())) {
                        Element axis = (Element) child;
                        axes.append(axes.length() == 0 ? "" : ",").append('\'').append(axis.getAttribute("tag")).append("' ").append(axis.getAttribute("stylevalue"));
                    }
                }
                try {
                    fonts.add(new Font.Builder(new File(dir, name), family.getAttribute("lang"))
                            .setWeight(number(item.getAttribute("weight"), 400))
                            .setSlant("italic".equals(item.getAttribute("style")) ? 1 : 0)
                            .setTtcIndex(number(item.getAttribute("index"), 0))
                            .setFontVariationSettings(axes.toString())
                            .build());
                } catch (Exception e) {
                    // A file the configuration names but the folder lacks is left out.
                }
            }
        }
        return fonts;
    }

    private static int number(String text, int fallback) {
        return text.isEmpty() ? fallback : Integer.parseInt(text);
    }
}
