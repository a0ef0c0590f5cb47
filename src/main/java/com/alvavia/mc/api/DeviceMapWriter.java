package com.alvavia.mc.api;

import com.alvavia.mc.device.Device;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.DeviceAttributeQuery;
import com.alvavia.service.device.DeviceDataService;
import com.alvavia.service.device.DeviceService2;
import com.alvavia.service.device.DeviceAttribute2;
import com.alvavia.service.device.DeviceAttributeDef;

import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
    private static final String ICON_URL = "";
    private static final Map<String, String> DEVICE_MODES = new HashMap<String, String>() {{
        put(Messages.get(""), Messages.get(""));
        put(Messages.get(""), Messages.get(""));
    }};
    private static final Map<String, String> DEVICE_STATUS = new HashMap<String, String>() {{
        put(Device.MCStatus.ERROR.name(), Messages.get(""));
        put(Device.MCStatus.MANAGED.name(), Messages.get(""));
        put(Device.MCStatus.DISCOVERED.name(), Messages.get(""));
    }};

    private static final String DEVICE_INFO_ROW = "";

    private void exportLinks(Element kmlFolderEl, Map<Device, Map<String, Object>> deviceMap)
            throws Exception {
        try {
            Map<Long, Device> allDevicesById = new HashMap<Long, Device>();
            for (Device device : deviceMap.keySet()) {
                allDevicesById.put(device.getId(), device);
            }

            for (Device device : deviceMap.keySet()) {
                Map<String, Object> deviceProps = deviceMap.get(device);
                if (device.getLongitude() == null || device.getLatitude() == null)
                    continue;

                if (!deviceProps.containsKey(Messages.get("")))
                    continue;

                JSONArray peers = (JSONArray) deviceProps.get(Messages.get(""));
                if (peers.length() <= 0)
                    continue;

                for (int i = 0; i < peers.length(); i++) {
                    String peerId = peers.getJSONObject(i).getString(Messages.get(""));
                    Device peer = allDevicesById.get(Long.valueOf(peerId));
                    if (peer.getLongitude() == null || peer.getLatitude() == null)
                        continue;

                    Element placemarkEl = kmlFolderEl.addElement(Messages.get(""));
                    Element styleUrlEl = placemarkEl.addElement(Messages.get(""));
                    styleUrlEl.setText(Messages.get(""));
                    Element lineStringEl =
                            placemarkEl.addElement(Messages.get("")).addElement(Messages.get(""));
                    lineStringEl.setText(device.getLongitude() + Messages.get("") + device.getLatitude()
                            + Messages.get("") + Messages.get("") + peer.getLongitude() + Messages.get("")
                            + peer.getLatitude() + Messages.get(""));
                }
            }
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            throw e;
        }
    }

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

                Element placemarkEl = kmlFolderEl.addElement(Messages.get(""));
                Element nameEl = placemarkEl.addElement(Messages.get(""));
                nameEl.setText((String) deviceProps.get(""));
                Element styleEl = placemarkEl.addElement(Messages.get(""));
                styleEl.setText(Messages.get("") + device.getWlanOpMode() + Messages.get("")
                        + device.getMcStatus().name());
                Element descriptionEl = placemarkEl.addElement(Messages.get(""));
                descriptionEl.setText(getDeviceInfoHTML(device));
                Element pointEl = placemarkEl.addElement(Messages.get(""));
                Element coordinatesEl = pointEl.addElement(Messages.get(""));
                coordinatesEl.setText(longitude + Messages.get("") + latitude);
            }
        } catch (Exception e) {
            log.error(Messages.get(""), e);
            throw e;
        }
    }

    private void exportStyles(Element kmlFolderEl) {
        Iterator<Map.Entry<String, String>> iterator = DEVICE_MODES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> mode = iterator.next();
            Iterator<Map.Entry<String, String>> statusIterator = DEVICE_STATUS.entrySet().iterator();
            while (statusIterator.hasNext()) {
                Map.Entry<String, String> status = statusIterator.next();
                String styleName = mode.getKey() + Messages.get("") + status.getKey();
                Element styleEl = kmlFolderEl.addElement(Messages.get(""));
                styleEl.addAttribute(Messages.get(""), styleName);
                Element iconStyleEl = styleEl.addElement(Messages.get(""));
                Element iconEl = iconStyleEl.addElement(Messages.get(""))
                        .addElement(Messages.get(""));
                iconEl.setText(MessageFormat.format(ICON_URL, mode.getValue(), status.getValue()));
            }
        }
        Element labelStyleEl = kmlFolderEl.addElement(Messages.get(""));
        labelStyleEl.addAttribute(Messages.get(""), Messages.get(""));
        Element lableStyleEl = labelStyleEl.addElement(Messages.get(""));
        lableStyleEl.addElement(Messages.get("")).setText(Messages.get(""));
        lableStyleEl.addElement(Messages.get("")).setText(Messages.get(""));
    }

    public void exportToKml(Map<Device, Map<String, Object>> deviceMap, JSONObject overlayItems,
                            OutputStream out) throws Exception {
        Document kmlDoc = DocumentHelper.createDocument();
        Element kmlEl = kmlDoc.addElement(Messages.get(""));
        kmlEl.addNamespace(Messages.get(""),
                Messages.get(""));
        Element kmlFolderEl = kmlEl.addElement(Messages.get(""));
        exportStyles(kmlFolderEl);
        exportDeviceMarkers(kmlFolderEl, deviceMap);
        exportLinks(kmlFolderEl, deviceMap);
        if (overlayItems != null)
            exportOverlays(kmlFolderEl, overlayItems);
        XMLWriter writer = new XMLWriter(out);
        writer.write(kmlDoc);
        writer.close();

    }

    public static void getDeviceMarkerMap(DeviceAttributeQuery.Filter filter, final Map<Device, Map<String, Object>> result)
            throws JSONException {
        String[] attrNames = new String[]{
                Messages.get(""), Messages.get(""), Messages.get("")
        };
        List<DeviceAttribute2> allAttrs = ServiceLocator
                .getDeviceMonitor().getAttributesByCategory(DeviceAttribute2.DeviceAttributeCategory.RUNTIME);
        List<DeviceAttribute2> resultAttrs =
                new ArrayList<DeviceAttribute2>(attrNames.length);
        // the first two columns are the device id and a fixed attribute; the named ones follow
        resultAttrs.add(0, DeviceAttributeDef.numericInstance);
        resultAttrs.add(1, DeviceAttributeDef.findByName(""));
        for (String attr : attrNames) {
            Iterator<DeviceAttribute2> iterator = allAttrs.iterator();
            while (iterator.hasNext()) {
                DeviceAttribute2 deviceAttribute = iterator.next();
                if (attr.equals(deviceAttribute.getName()))
                    resultAttrs.add(deviceAttribute);
            }
        }
        final Map<Device, Object[]> resultMap = new LinkedHashMap<Device, Object[]>();
        DeviceDataService.DeviceSearchResult searchResult =
                new DeviceDataService.DeviceSearchResult() {
                    @Override
                    public void addRow(Object[] row) {
                        Device device =
                                ServiceLocator.getDeviceScanner().findDeviceById(((Number) row[0]).longValue());
                        resultMap.put(device, row);
                    }
                };

        boolean emptyFilter = filter == DeviceAttributeQuery.Filter.EMPTY_RESULT_FILTER;
        if (!emptyFilter) {
            SortField[] sortFields = new SortField[]{new SortField("", true)};
            ServiceLocator
                    .getDeviceMonitor()
                    .fillSearchResult(resultAttrs, filter, sortFields, searchResult);
        }

        DeviceService2 deviceScanner = ServiceLocator.getDeviceScanner();
        Map<Device, List<Device>> deviceChildren = deviceScanner.groupByParent(resultMap.keySet());
        Iterator<Map.Entry<Device, Object[]>> iterator = resultMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Device, Object[]> entry = iterator.next();
            Device device = entry.getKey();

            Map<String, Object> deviceProps = new HashMap<String, Object>();
            deviceProps.put(Messages.get(""), device.getIpaddr()
                    + Messages.get("") + device.getHostname());
            deviceProps.put("", device.getIpaddr());
            deviceProps.put("", device.getHostname());
            deviceProps.put(Messages.get(""), device.getLatitude());
            deviceProps.put(Messages.get(""), device.getLongitude());
            deviceProps.put(Messages.get(""),
                    device.getLongitude() != null && device.getLatitude() != null);
            deviceProps.put(Messages.get(""), device.getWlanOpMode());
            deviceProps.put("", device.getProduct());
            deviceProps.put("", device.getHwaddr());
            deviceProps.put("", device.getEssid());
            String status = "";
            switch (device.getMcStatus()) {
                case DISCOVERED:
                    status = Messages.get("");
                    break;
                case ERROR:
                    status = Messages.get("");
                    break;
                case DELETED:
                    status = Messages.get("");
                    break;
                case MANAGED:
                    status = Messages.get("");
                    break;
                default:
                    break;
            }
            deviceProps.put(Messages.get(""), status);
            List<Device> children = deviceChildren.get(device);
            if (children != null) {
                JSONArray jsChildren = new JSONArray();
                Iterator<Device> iterator2 = children.iterator();
                while (iterator2.hasNext()) {
                    Device child = iterator2.next();
                    JSONObject jsChild = new JSONObject();
                    jsChild.put(Messages.get(""), child.getId());
                    Object[] values = resultMap.get(child);
                    if (values != null) {
                        JSONObject jsProperties = new JSONObject();
                        for (int i = 2; i < resultAttrs.size(); i++) {
                            String attrName = resultAttrs.get(i).getName();
                            jsProperties.put(attrName, values[i]);
                        }
                        if (jsProperties.length() > 0)
                            jsChild.put(Messages.get(""), jsProperties);

                        jsChildren.put(jsChild);
                    }
                }
                deviceProps.put(Messages.get(""), jsChildren);
            }
            result.put(device, deviceProps);
        }
    }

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
                        Element lineLstyleEl = polygonEl.addElement(Messages.get("")).addElement(Messages.get(""));
                        String cssBorder = jsOverlay.getString(Messages.get("")).substring(1);
                        cssBorder = getKMLcolorFromHTML(cssBorder);
                        lineLstyleEl.addElement(Messages.get("")).setText(cssBorder);
                    }

                    if (jsOverlay.has(Messages.get(""))) {
                        Element coordinatesEl = polygonEl.addElement(Messages.get(""))
                                .addElement(Messages.get(""))
                                .addElement(Messages.get(""))
                                .addElement(Messages.get(""));
                        JSONArray coordinates = jsOverlay.getJSONArray(Messages.get(""));
                        for (int j = 0; j < coordinates.length(); j++) {
                            JSONArray coord = coordinates.getJSONArray(j);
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

    private String getKMLcolorFromHTML(String color) {
        String kmlColor = Messages.get("");
        int colorLen = color.length();
        if (colorLen != 3 && colorLen != 6)
            return Messages.get("");

        if (colorLen == 3)
            color = color.replaceAll(Messages.get(""), Messages.get(""));
        String r = color.substring(0, 2);
        String g = color.substring(2, 4);
        String b = color.substring(4, 6);
        // KML orders the colour channels as blue, green, red
        kmlColor += b + g + r;
        return kmlColor;
    }

    private String getDeviceInfoHTML(Device device) {
        StringBuffer html = new StringBuffer();
        html.append(Messages.get(""));
        try {
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get(""),
                    device.getHostname()));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get(""), device.getIpaddr()));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get(""), device.getProduct()));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get(""), device.getHwaddr()));
            html.append(MessageFormat.format(DEVICE_INFO_ROW, Messages.get(""), device.getEssid()));

        } catch (Exception e) {
            log.error(Messages.get(""), e);
        }
        html.append(Messages.get(""));
        return html.toString();
    }

}
