/*
 * Turns devices and their properties into a KML document, and also builds the property map that
 * feeds it. getDeviceMarkerMap runs a device search, groups the found devices by parent, and fills
 * a caller-supplied map with one property map per device, including a JSON array of children.
 * exportToKml then writes, in order and under one Document element: icon styles, a placemark for
 * each located device, a line from each located device to each located child, and optional
 * overlays. Only after that does it serialise the tree to the stream. Marker and link placemarks
 * point at style ids by name, so those names must agree with the ids exportStyles builds.
 */
package com.alvavia.mc.api;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceManager;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceAttributeDef;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.XMLWriter;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.json.JSONObject;
import org.richfaces.model.SortField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import unnamed.Messages;

public class DeviceMapWriter {

    private static final Logger log = LoggerFactory.getLogger(DeviceMapWriter.class);
    /**
     * MessageFormat pattern for marker icons: {0} takes a mode value and {1} a status value from
     * the maps below, so values m and s give images/map/m-s.png.
     */
    private static final String ICON_URL = "images/map/{0}-{1}.png";
    /**
     * Mode keys are joined with status keys to form style ids, and the mode values only feed the
     * icon path. A key must equal what a device reports as its wlan operation mode for that
     * device's markers to find a style.
     */
    private static final Map<String, String> DEVICE_MODES = new HashMap<String, String>() {{
        put(Messages.get("ap"), Messages.get("ap"));
        put(Messages.get("sta"), Messages.get("station"));
    }};
    /**
     * Keyed by MCStatus enum names, the same names exportDeviceMarkers appends via
     * getMcStatus().name(). Only ERROR, MANAGED and DISCOVERED have entries, so styles are
     * generated for those three statuses only.
     */
    private static final Map<String, String> DEVICE_STATUS = new HashMap<String, String>() {{
        put(Device.MCStatus.ERROR.name(), Messages.get("error"));
        put(Device.MCStatus.MANAGED.name(), Messages.get("managed"));
        put(Device.MCStatus.DISCOVERED.name(), Messages.get("discovered"));
    }};

    /**
     * One two-cell table row: {0} is the label and {1} the HTML-escaped value, both filled in by
     * getDeviceInfoHTML.
     */
    private static final String DEVICE_INFO_ROW = "<tr><td>{0}</td><td>{1}</td></tr>";

    /**
     * Adds one line placemark per parent–child pair in which both ends have coordinates, reading
     * each parent's children JSON array as built by getDeviceMarkerMap. A device is skipped if it
     * lacks latitude or longitude, has no children entry, or has an empty one.
     */
    private void exportLinks(Element kmlFolderEl, Map<Device, Map<String, Object>> deviceMap)
            throws Exception {
        try {
            // Indexes the map's devices by id because the children array carries only ids.
            // getDeviceMarkerMap adds a child to that array only when the child has a search row,
            // so the child's id is a key of the same map.
            Map<Long, Device> allDevicesById = new HashMap<Long, Device>();
            for (Device device : deviceMap.keySet()) {
                allDevicesById.put(device.getId(), device);
            }

            for (Device device : deviceMap.keySet()) {
                Map<String, Object> deviceProps = deviceMap.get(device);
                if (device.getLongitude() == null || device.getLatitude() == null)
                    continue;

                if (!deviceProps.containsKey(Messages.get("children")))
                    continue;

                JSONArray peers = (JSONArray) deviceProps.get(Messages.get("children"));
                if (peers.length() <= 0)
                    continue;

                for (int i = 0; i < peers.length(); i++) {
                    String peerId = peers.getJSONObject(i).getString(Messages.get("id"));
                    // The id is read back as a string and parsed with Long.valueOf to match the
                    // Long keys of the index.
                    Device peer = allDevicesById.get(Long.valueOf(peerId));
                    if (peer.getLongitude() == null || peer.getLatitude() == null)
                        continue;

                    Element placemarkEl = kmlFolderEl.addElement(Messages.get("Placemark"));
                    Element styleUrlEl = placemarkEl.addElement(Messages.get("styleUrl"));
                    styleUrlEl.setText(Messages.get("#link"));
                    Element lineStringEl =
                            placemarkEl.addElement(Messages.get("LineString")).addElement(Messages.get("coordinates"));
                    // Coordinates text is the parent position followed by the child position, each
                    // with longitude before latitude, and lookups supplying the separators.
                    lineStringEl.setText(device.getLongitude() + Messages.get(",") + device.getLatitude()
                            + Messages.get("") + Messages.get(" ") + peer.getLongitude() + Messages.get(",")
                            + peer.getLatitude() + Messages.get(""));
                }
            }
        } catch (Exception e) {
            // Logged and rethrown unchanged, so exportToKml stops and its caller receives the
            // original exception.
            log.error(Messages.get(""), e);
            throw e;
        }
    }

    /**
     * Writes one Point placemark per device that has both latitude and longitude. Devices lacking
     * either are not drawn here, and exportLinks gives them no lines either.
     */
    private void exportDeviceMarkers(Element kmlFolderEl,
                                     Map<Device, Map<String, Object>> deviceMap)
            throws Exception {
        try {
            Iterator<Device> iterator = deviceMap.keySet().iterator();
            while (iterator.hasNext()) {
                Device device = iterator.next();
                Map<String, Object> deviceProps = deviceMap.get(device);

                Double longitude = device.getLongitude();
                Double latitude = device.getLatitude();
                if (longitude == null || latitude == null)
                    continue;

                Element placemarkEl = kmlFolderEl.addElement(Messages.get("Placemark"));
                Element nameEl = placemarkEl.addElement(Messages.get("name"));
                // The name comes from the property map, not the device, so the map must hold a
                // String under "hostname", as getDeviceMarkerMap puts it.
                nameEl.setText((String) deviceProps.get("hostname"));
                Element styleEl = placemarkEl.addElement(Messages.get("styleUrl"));
                // The style reference is built from the device's mode and its status enum name. It
                // resolves only if exportStyles generated the same pair from DEVICE_MODES and
                // DEVICE_STATUS.
                styleEl.setText(Messages.get("#") + device.getWlanOpMode() + Messages.get("_")
                        + device.getMcStatus().name());
                Element descriptionEl = placemarkEl.addElement(Messages.get("description"));
                // The description holds the HTML table built by getDeviceInfoHTML.
                descriptionEl.setText(getDeviceInfoHTML(device));
                Element pointEl = placemarkEl.addElement(Messages.get("Point"));
                Element coordinatesEl = pointEl.addElement(Messages.get("coordinates"));
                // Point order is longitude first, then latitude.
                coordinatesEl.setText(longitude + Messages.get(",") + latitude);
            }
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            throw e;
        }
    }

    /**
     * Emits one Style per combination of a DEVICE_MODES entry and a DEVICE_STATUS entry, then a
     * single line style that link placemarks refer to. For example, two modes and three statuses
     * give six icon styles plus the link style; their order follows HashMap iteration and is not
     * fixed.
     */
    private void exportStyles(Element kmlFolderEl) {
        Iterator<Map.Entry<String, String>> iterator = DEVICE_MODES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mode = iterator.next();
            Iterator<Map.Entry<String, String>> statusIterator = DEVICE_STATUS.entrySet().iterator();
            while (statusIterator.hasNext()) {
                Map.Entry<String, String> status = statusIterator.next();
                // The id is the mode key, a separator lookup and the status key, the same shape
                // exportDeviceMarkers uses when it references a style.
                String styleName = mode.getKey() + Messages.get("_") + status.getKey();
                Element styleEl = kmlFolderEl.addElement(Messages.get("Style"));
                styleEl.addAttribute(Messages.get("id"), styleName);
                Element iconStyleEl = styleEl.addElement(Messages.get("IconStyle"));
                Element iconEl = iconStyleEl.addElement(Messages.get("Icon"))
                        .addElement(Messages.get("href"));
                // The icon path uses the map values, while the style id above uses the keys.
                iconEl.setText(MessageFormat.format(ICON_URL, mode.getValue(), status.getValue()));
            }
        }
        Element linkStyleEl = kmlFolderEl.addElement(Messages.get("Style"));
        linkStyleEl.addAttribute(Messages.get("id"), Messages.get("link"));
        Element lineStyleEl = linkStyleEl.addElement(Messages.get("LineStyle"));
        lineStyleEl.addElement(Messages.get("color")).setText(Messages.get("ff00ff00"));
        lineStyleEl.addElement(Messages.get("width")).setText(Messages.get("2"));
    }

    /**
     * deviceMap must have the layout getDeviceMarkerMap produces: a hostname String and an
     * optional children array per device. overlayItems may be null, in which case no overlays are
     * written. Styles are added first, so the Document element lists them before the placemarks
     * that refer to them.
     */
    public void exportToKml(Map<Device, Map<String, Object>> deviceMap, JSONObject overlayItems,
                            OutputStream out) throws Exception {
        Document kmlDoc = DocumentHelper.createDocument();
        // The root element is created in the KML 2.2 namespace, and every later element goes under
        // the single Document element below it.
        Element kmlEl = kmlDoc.addElement(Messages.get("kml"), Messages.get("http://www.opengis.net/kml/2.2"));
        kmlEl.addNamespace(Messages.get(""),
                Messages.get("http://www.opengis.net/kml/2.2"));
        Element kmlFolderEl = kmlEl.addElement(Messages.get("Document"));
        exportStyles(kmlFolderEl);
        exportDeviceMarkers(kmlFolderEl, deviceMap);
        exportLinks(kmlFolderEl, deviceMap);
        if (overlayItems != null)
            exportOverlays(kmlFolderEl, overlayItems);
        // The whole tree is built in memory before the writer exists, so an exception in any
        // export step leaves the stream unwritten.
        XMLWriter writer = new XMLWriter(out);
        writer.write(kmlDoc);
        writer.close();

    }

    /**
     * Fills result with one property map per device matched by filter; result belongs to the
     * caller, and entries are added without clearing it. Rows arrive through the searchResult
     * callback and are keyed by Device. They are then turned into property maps, with a children
     * array taken from the device manager's grouping.
     */
    public static void getDeviceMarkerMap(DeviceAttributeQuery.Filter filter, final Map<Device, Map<String, Object>> result)
            throws JSONException {
        // Runtime attributes wanted as per-child properties; only those present in the RUNTIME
        // category are added to the query.
        String[] attrNames = new String[]{
                Messages.get("signal"), Messages.get("ccq"), Messages.get("txrate")
        };
        List<AttributeDescriptor> allAttrs = ServiceLocator
                .getDeviceMonitor().getAttributesByCategory(AttributeDescriptor.DeviceAttributeCategory.RUNTIME);
        List<AttributeDescriptor> resultAttrs =
                new ArrayList<AttributeDescriptor>(attrNames.length);
        // the first two columns are the device id and a fixed attribute; the named ones follow
        resultAttrs.add(0, DeviceAttributeDef.idAttribute);
        resultAttrs.add(1, DeviceAttributeDef.findByName("hostname"));
        // For each wanted name the whole runtime list is scanned, so columns from index 2 follow
        // the order of attrNames. A name with no matching attribute adds no column, and if none
        // match, children carry no properties.
        for (String attr : attrNames) {
            Iterator<AttributeDescriptor> iterator = allAttrs.iterator();
            while (iterator.hasNext()) {
                AttributeDescriptor deviceAttribute = iterator.next();
                if (attr.equals(deviceAttribute.getName()))
                    resultAttrs.add(deviceAttribute);
            }
        }
        // Insertion-ordered, so iteration follows the order in which the search delivers rows, and
        // the search is asked to sort by hostname. A second row for the same device replaces the
        // first.
        final Map<Device, Object[]> resultMap = new LinkedHashMap<Device, Object[]>();
        DeviceDataService.DeviceSearchResult searchResult =
                new DeviceDataService.DeviceSearchResult() {
                    @Override
                    public void addRow(Object[] row) {
                        // Column 0 is the id attribute; it is read as any Number and resolved to a
                        // Device through the device manager.
                        Device device =
                                ServiceLocator.getDeviceManager().findDeviceById(((Number) row[0]).longValue());
                        resultMap.put(device, row);
                    }
                };

        // Identity check against the sentinel filter. When the sentinel is given, no search runs,
        // resultMap stays empty, and result gets no entries.
        boolean emptyFilter = filter == DeviceAttributeQuery.Filter.EMPTY_RESULT_FILTER;
        if (!emptyFilter) {
            SortField[] sortFields = new SortField[]{new SortField("hostname", true)};
            ServiceLocator
                    .getDeviceMonitor()
                    .fillSearchResult(resultAttrs, filter, sortFields, searchResult);
        }

        DeviceManager deviceScanner = ServiceLocator.getDeviceManager();
        // Grouping is computed over the found devices only; a device with no list in the returned
        // map gets no children entry.
        Map<Device, List<Device>> deviceChildren = deviceScanner.groupByParent(resultMap.keySet());
        Iterator<Map.Entry<Device, Object[]>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Device, Object[]> entry = iterator.next();
            Device device = entry.getKey();

            Map<String, Object> deviceProps = new HashMap<String, Object>();
            deviceProps.put(Messages.get("label"), device.getIpaddr()
                    + Messages.get(" ") + device.getHostname());
            deviceProps.put("ipaddr", device.getIpaddr());
            deviceProps.put("hostname", device.getHostname());
            deviceProps.put(Messages.get("latitude"), device.getLatitude());
            deviceProps.put(Messages.get("longitude"), device.getLongitude());
            // True only when both coordinates are present, the same test the KML exporters apply
            // before drawing a device.
            deviceProps.put(Messages.get("hasLocation"),
                    device.getLongitude() != null && device.getLatitude() != null);
            deviceProps.put(Messages.get("wlanOpMode"), device.getWlanOpMode());
            deviceProps.put("product", device.getProduct());
            deviceProps.put("hwaddr", device.getHwaddr());
            deviceProps.put("essid", device.getEssid());
            // Stays empty for any status that the switch does not list.
            String status = "";
            switch (device.getMcStatus()) {
                case DISCOVERED:
                    status = Messages.get("discovered");
                    break;
                case ERROR:
                    status = Messages.get("error");
                    break;
                case DELETED:
                    status = Messages.get("deleted");
                    break;
                case MANAGED:
                    status = Messages.get("managed");
                    break;
                default:
                    break;
            }
            deviceProps.put(Messages.get("status"), status);
            List<Device> children = deviceChildren.get(device);
            if (children != null) {
                JSONArray jsChildren = new JSONArray();
                Iterator<Device> childIterator = children.iterator();
                while (childIterator.hasNext()) {
                    Device child = childIterator.next();
                    JSONObject jsChild = new JSONObject();
                    jsChild.put(Messages.get("id"), child.getId());
                    // Children without a search row are left out of the array entirely; values is
                    // indexed in step with resultAttrs.
                    Object[] values = resultMap.get(child);
                    if (values != null) {
                        JSONObject jsProperties = new JSONObject();
                        // Starts at 2 to skip the id and hostname columns. For example, if signal
                        // and ccq are found, resultAttrs has four entries, and values[2] and
                        // values[3] are stored under those attribute names.
                        for (int i = 2; i < resultAttrs.size(); i++) {
                            String attrName = resultAttrs.get(i).getName();
                            jsProperties.put(attrName, values[i]);
                        }
                        if (jsProperties.length() > 0)
                            jsChild.put(Messages.get("properties"), jsProperties);

                        jsChildren.put(jsChild);
                    }
                }
                // Set only when the grouping returned a list, which is why exportLinks checks for
                // the key before casting it.
                deviceProps.put(Messages.get("children"), jsChildren);
            }
            result.put(device, deviceProps);
        }
    }

    /**
     * Reads an array of overlay objects from overlayItems and adds one element per overlay. Each
     * gets an optional attribute with description, line colour and coordinate children, depending
     * on which keys that overlay has. JSON errors are logged and rethrown.
     */
    private void exportOverlays(Element kmlFolderEl, JSONObject overlayItems) throws Exception {
        try {
            if (overlayItems.has(Messages.get(""))) {
                JSONArray jsOverlays = overlayItems.getJSONArray(Messages.get(""));
                for (int i = 0; i < jsOverlays.length(); i++) {
                    JSONObject jsOverlay = jsOverlays.getJSONObject(i);
                    Element polygonEl = kmlFolderEl.addElement(Messages.get(""));
                    if (jsOverlay.has(Messages.get(""))) {
                        polygonEl.addAttribute(Messages.get(""), jsOverlay.getString(Messages.get("")));
                        Element descrEl = polygonEl.addElement(Messages.get(""));
                        descrEl.setText(jsOverlay.getString(Messages.get("")) + Messages.get("")
                                + jsOverlay.getString(Messages.get("")));

                    }
                    if (jsOverlay.has(Messages.get(""))) {
                        Element lineStyleEl = polygonEl.addElement(Messages.get("")).addElement(Messages.get(""));
                        // Drops the first character of the colour string before converting it.
                        // getKMLcolorFromHTML then returns its fallback if what remains is not 3
                        // or 6 characters long.
                        String cssBorder = jsOverlay.getString(Messages.get("")).substring(1);
                        cssBorder = getKMLcolorFromHTML(cssBorder);
                        lineStyleEl.addElement(Messages.get("")).setText(cssBorder);
                    }

                    if (jsOverlay.has(Messages.get(""))) {
                        Element coordinatesEl = polygonEl.addElement(Messages.get(""))
                                .addElement(Messages.get(""))
                                .addElement(Messages.get(""))
                                .addElement(Messages.get(""));
                        JSONArray coordinates = jsOverlay.getJSONArray(Messages.get(""));
                        for (int j = 0; j < coordinates.length(); j++) {
                            JSONArray coord = coordinates.getJSONArray(j);
                            // Each pair is written second element first: [a, b] yields b then a,
                            // each followed by a separator lookup, all appended to one text node.
                            coordinatesEl.addText(coord.getString(1) + Messages.get("") + coord.getString(0)
                                    + Messages.get(""));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            log.error(Messages.get(""), e);
            throw e;
        }
    }

    /**
     * Reorders a 3- or 6-digit hex colour after a prefix lookup, and returns the fallback lookup
     * for any other length. For example, 1a2b3c splits into 1a, 2b and 3c and is appended as
     * 3c2b1a.
     */
    private String getKMLcolorFromHTML(String color) {
        String kmlColor = Messages.get("");
        int colorLen = color.length();
        if (colorLen != 3 && colorLen != 6)
            return Messages.get("");

        // Three-digit input is rewritten by a pattern replacement before being split into three
        // two-character parts.
        if (colorLen == 3)
            color = color.replaceAll(Messages.get(""), Messages.get(""));
        String r = color.substring(0, 2);
        String g = color.substring(2, 4);
        String b = color.substring(4, 6);
        // KML orders the colour channels as blue, green, red
        kmlColor += b + g + r;
        return kmlColor;
    }

    /**
     * Builds an HTML table of name, IP, product, MAC and SSID for a marker description, passing
     * every value through escapeHtml so device text shows as text rather than markup. If
     * formatting fails, the error is logged and the table is still closed, so a partial table can
     * be returned.
     */
    private String getDeviceInfoHTML(Device device) {
        StringBuffer html = new StringBuffer();
        html.append(Messages.get("<table>"));
        try {
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get("Name"),
                    StringEscapeUtils.escapeHtml(device.getHostname())));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get("IP address"),
                    StringEscapeUtils.escapeHtml(device.getIpaddr())));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get("Product"),
                    StringEscapeUtils.escapeHtml(device.getProduct())));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get("MAC address"),
                    StringEscapeUtils.escapeHtml(device.getHwaddr())));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get("SSID"),
                    StringEscapeUtils.escapeHtml(device.getEssid())));

        } catch (Exception e) {
            log.error(Messages.get(""), e);
        }
        html.append(Messages.get("</table>"));
        return html.toString();
    }

}
