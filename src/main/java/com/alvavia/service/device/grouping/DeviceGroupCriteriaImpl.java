/*
 * Defines a device group whose members are computed by querying the device service with a filter,
 * not stored as a list. The filter comes from one of two sources: a JSON criteria tree in
 * filterJson, which wins whenever it is present, or a legacy single comparison built from an
 * attribute name, category, operator and value. getFilter turns whichever source is set into a
 * Filter, and both getDevices and isMember pass that Filter back to the device service. The
 * service comes from the constructor argument or, for the no-argument constructor, from the
 * DEVICE_REPOSITORY thread-local, and it must be present before getFilter or isMember runs.
 */
package com.alvavia.service.device.grouping;

import com.alvavia.mc.device.Device;
import com.alvavia.mc.device.DeviceGroup;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.DeviceAttributeQuery.Filter;
import com.alvavia.service.device.DeviceService;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeCategory;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;
import com.alvavia.service.device.DeviceAttributeDef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Lob;
import javax.persistence.Transient;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;

import unnamed.Messages;

@Entity
public class DeviceGroupCriteriaImpl extends DeviceGroup implements DeviceGroupView {

	/**
	 * Holds the device service for the current thread. The no-argument constructor reads it, so it
	 * must be set on that thread before such an instance is created; otherwise getFilter and
	 * isMember throw IllegalStateException.
	 */
	public static ThreadLocal<DeviceService> DEVICE_REPOSITORY = new ThreadLocal<DeviceService>();

	/**
	 * Legacy single-comparison criteria, used by getFilter only while filterJson is null.
	 */
	private String filterAttributeName;
	private String filterValue;
	private FilterOperator filterOperator;
	private String filterJson;

	private DeviceAttributeCategory filterAttributeCategory;

	/**
	 * Not persisted. It is supplied by a constructor and read by every query and attribute lookup
	 * in this class.
	 */
	@Transient
	private DeviceService deviceService;

	protected void setFilterAttributeName(String filterAttributeName) {
		this.filterAttributeName = filterAttributeName;
	}

	protected DeviceAttributeCategory getFilterAttributeCategory() {
		return filterAttributeCategory;
	}

	protected void setFilterAttributeCategory(
			DeviceAttributeCategory filterAttributeCategory) {
		this.filterAttributeCategory = filterAttributeCategory;
	}

	private DeviceAttributeDataType filterValueDataType;

	public DeviceGroupCriteriaImpl(DeviceService repository, String name) {
		this.name = name;
		this.deviceService = repository;
	}

	protected DeviceAttributeDataType getFilterValueDataType() {
		return filterValueDataType;
	}

	protected void setFilterValueDataType(DeviceAttributeDataType filterAttributeDataType) {
		this.filterValueDataType = filterAttributeDataType;
	}

	public String getFilterValue() {
		return filterValue;
	}

	protected void setFilterOperator(FilterOperator filterOperator) {
		this.filterOperator = filterOperator;
	}

	@Override
	@Transient
	public List<Device> getDevices() {
		// Passes the result of getFilter straight to the service, so JSON criteria that fail to
		// parse give the empty-result filter here.
		return deviceService.findDevices(getFilter());
	}

	public String getFilterAttributeName() {
		return filterAttributeName;
	}

	public DeviceGroupCriteriaImpl() {
		this.deviceService = DEVICE_REPOSITORY.get();
	}

	/**
	 * Stored as a large object of up to 10,485,760 characters, which is 10 × 1024 × 1024.
	 */
	@Lob
	@Column(length = 10485760)
	protected String getFilterJson() {
		return filterJson;
	}

	@Transient
	public void setFilter(String filterJson) {
		// Parsing here validates the JSON before anything is stored, and this includes resolving
		// each attribute through the device service. A malformed tree or an unknown attribute is
		// reported as IllegalArgumentException, while null skips the check.
		if (filterJson != null) {
			try {
				JSONObject config = new JSONObject(filterJson);
				fromFilterJson(config);
			} catch (Exception e) {
				throw new IllegalArgumentException(
						Messages.getMessage("")
								+ filterJson, e);
			}
		}

		// The legacy fields are cleared so the JSON is the only criteria left. Passing null
		// therefore removes all criteria, and getFilter then returns null.
		this.filterJson = filterJson;
		// clear filterattr
		this.filterValue = null;
		this.filterOperator = null;
		this.filterAttributeName = null;
		this.filterAttributeCategory = null;
	}

	@Override
	@Transient
	public Filter getFilter() {
		if (deviceService == null)
			throw new IllegalStateException(
					Messages.getMessage(""));

		// new filter JSON syntax - always takes prefernce
		if (filterJson != null) {
			// The JSON is parsed again on every call. Any failure, including an attribute that no
			// longer resolves, returns EMPTY_RESULT_FILTER instead of throwing, so the group
			// matches nothing.
			try {
				JSONObject config = new JSONObject(filterJson);
				return fromFilterJson(config);
			} catch (Exception e) {
				return Filter.EMPTY_RESULT_FILTER;
			}
		}

		// legacy syntax - issue DeviceFilter from properties
		AttributeDescriptor attribute;
		// The legacy comparison is built only when the name, the operator and an attribute
		// resolved by name and category all exist. The enum name of the operator is mapped to the
		// filter's operator constant.
		if (filterAttributeName != null
				&& filterOperator != null
				&& (attribute = deviceService.getAttribute(
						filterAttributeName, filterAttributeCategory)) != null)
			return Filter.compare(attribute,
					filterValue,
					Filter.PropertyFilter.constantValue(filterOperator.name()));

		// No usable criteria; isMember treats this null as no restriction.
		return null;
	}

	protected void setFilterJson(String filterJson) {
		this.filterJson = filterJson;
	}

	@Transient
	public String getCriteriaOrLegacyFilterJson() {
		// new filter JSON syntax - always takes prefernce
		if (filterJson != null) {
			// Returns the stored JSON unchanged; unlike getFilter, it neither parses nor checks
			// it.
			try {
				return filterJson;
			} catch (Exception e) {
				return null;
			}
		}

		// legacy syntax - issue DeviceFilter.toJson() string
		AttributeDescriptor attribute;
		// Without JSON, the legacy fields are serialized as a DeviceFilter under the same
		// conditions getFilter uses for its legacy comparison.
		if (filterAttributeName != null
				&& filterOperator != null
				&& (attribute = deviceService.getAttribute(filterAttributeName, filterAttributeCategory)) != null)
			return new DeviceFilter(attribute, filterValue, filterOperator).toJson();

		return null;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
				.append(Messages.getMessage(""), getName())
				.append(Messages.getMessage(""),
						this.filterJson).toString();
	}

	protected void setFilterValue(String filterValue) {
		this.filterValue = filterValue;
	}

	@Override
	@Transient
	public boolean isMember(Device device) {
		if (deviceService == null)
			throw new IllegalStateException(
					Messages.getMessage(""));

		Filter inclusionFilter;
		// Compared by identity with the shared constant, which getFilter returns itself, so an
		// unusable group answers false without a query.
		if ((inclusionFilter = getFilter()) == Filter.EMPTY_RESULT_FILTER)
			return false;
		else if (inclusionFilter != null) {

			// attach device id check
			Filter idFilter = Filter.compare(
					DeviceAttributeDef.idAttribute, device.getId(), "=");

			// The service is asked for devices matching both the id equality and the group filter;
			// any result means the device belongs.
			return !deviceService.findDevices(
					Filter.and(Arrays.asList(idFilter, inclusionFilter)))
					.isEmpty();
		}

		// A null filter means no criteria, so every device counts as a member.
		return true;
	}

	public FilterOperator getFilterOperator() {
		return filterOperator;
	}

	/**
	 * Decodes one node of the criteria tree recursively. A node whose type matches the property
	 * message is a leaf comparison. Any other node is a compound: its filters array is decoded
	 * child by child and combined with Filter.and when the type matches the AND message, otherwise
	 * with Filter.or. For example, an AND node with two property children becomes Filter.and of
	 * two Filter.compare results.
	 */
	private Filter fromFilterJson(JSONObject json) throws Exception {
		if (Messages.getMessage("property").equals(
				json.getString(Messages.getMessage("type")))) {
			// the attribute is looked up without a category
			AttributeDescriptor attribute = deviceService.getAttribute(
					json.getString(Messages.getMessage("attribute")), null);

			// An unknown attribute stops decoding; setFilter reports it as
			// IllegalArgumentException, and getFilter turns it into EMPTY_RESULT_FILTER.
			if (attribute == null)
				throw new IllegalStateException(
						Messages.getMessage("")
								+ json.getString(Messages.getMessage("attribute")));

			// find filter operator according to operator label
			String operator = Filter.PropertyFilter.constantValue(json
					.getString(Messages.getMessage("operator")));

			return Filter.compare(attribute, json
					.getString(Messages.getMessage("value")), operator);

		} else {
			// filter compound = AND | OR

			JSONArray components;
			components = json.getJSONArray(Messages.getMessage("filters"));
			List<Filter> decodedComponents = new ArrayList<Filter>(components
					.length());

			JSONObject component;
			for (int i = 0; i < components.length(); i++) {
				component = components.getJSONObject(i);
				decodedComponents.add(fromFilterJson(component));
			}

			String type = json.getString(Messages.getMessage("type"));
			if (Messages.getMessage("AND").equals(type))
				return Filter.and(decodedComponents);
			else
				return Filter.or(decodedComponents);
		}
	}

}
