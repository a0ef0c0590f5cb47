/*
 * Presents a list of devices as grid rows with four string columns and a status column, plus an id
 * column kept outside the column array. loadGridData sorts the shared devices list in place by the
 * first sort field of the table state and returns the whole list. setSchedulerContext matches
 * scheduler work items to devices by id into progressInfo, which the status column reads for each
 * row. The status column is visible only while a scheduler context is set.
 */
package com.alvavia.mc.device;

import com.alvavia.mc.ui.TableState;
import com.alvavia.mc.ui.util.FacesUtils.NullConverter;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.task.EntityService.SchedulerWork;
import com.alvavia.service.task.EntityService.SchedulerWork.ScheduledWorkItem;
import com.alvavia.service.device.AttributeDescriptor.DeviceAttributeDataType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.convert.Converter;

import org.jboss.seam.log.Log;
import org.jboss.seam.log.Logging;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

import unnamed.Messages;

/**
 * GridModel for device list. Has columns to display the devices, and another
 * one for scheduler progress state.
 */
public class DeviceListGridModel extends GridModel {
	private TableState tableState;
	final List<Device> devices;
	private ReportColumn[] columns;
	private ReportColumn idColumn;
	private static Log log = Logging.getLog(DeviceListGridModel.class);
	private SchedulerWork schedulerWork = null;
	/**
	 * Stays null until a non-null scheduler context is set, so readers check schedulerWork before
	 * touching it.
	 */
	private Map<Device, ScheduledWorkItem> progressInfo;

	/**
	 * Column for status information for scheduler.
	 */
	private class StatusReportColumn extends ReportColumn {

		@Override
		public boolean isVisible() {
			return schedulerWork != null;
		}

		@Override
		@SuppressWarnings("synthetic-access")
		public Object getValue(Object o) {
			// Returns the matched work item's status, or null when no scheduler is set or no item
			// matched this device when setSchedulerContext last ran.
			Device dev = (Device) o;
			if (schedulerWork != null) {
				ScheduledWorkItem swi = progressInfo
						.get(dev);
				if (swi != null) {
					return swi.getStatus();
				}
			}
			return null;
		}

		public StatusReportColumn(final String id, final String label,
				final DeviceAttributeDataType type,
				final Converter converter,
				final int width) {
			super(id, label, type, converter, width);
		}
	}

	public DeviceListGridModel(List<Device> devices) {
		columns = new ReportColumn[] {
				new ReportColumn("", Messages.getMessage(""),
						DeviceAttributeDataType.STRING,
						new NullConverter(), 100),
				new ReportColumn("", Messages.getMessage(""),
						DeviceAttributeDataType.STRING,
						new NullConverter(), 100),
				new ReportColumn("", Messages.getMessage(""),
						DeviceAttributeDataType.STRING,
						new NullConverter(), 100),
				new ReportColumn("", Messages.getMessage(""),
						DeviceAttributeDataType.STRING,
						new NullConverter(), 100),
				new StatusReportColumn(Messages.getMessage(""), Messages.getMessage(""),
						DeviceAttributeDataType.STRING,
						new NullConverter(), 100)
		};
		// The id column is not in columns, so loadTableState does not list its id and a sort field
		// can never select it.
		idColumn = new ReportColumn(Messages.getMessage(""), Messages.getMessage(""),
				DeviceAttributeDataType.NUMERIC,
				new NullConverter(), 0);
		this.devices = devices;
	}

	@Override
	public GridModel.ReportColumn getIdColumn() {
		return idColumn;
	}

	@Override
	public List<?> loadGridData(int start, int limit, int[] totalCount) {
		// Only the first sort field is applied, and the list is sorted in place, so the order
		// carries into later calls and into the caller's list passed to the constructor.
		JSONArray sortSpecs = loadTableState().getSortOrder();
		if (sortSpecs != null) {
			try {
				SortField[] fields = TableState.fromSortOrderString(sortSpecs
						.toString());
				if (fields.length > 0) {
					ReportColumn[] allColumns = getAllColumns();
					for (final ReportColumn col : allColumns) {
						if (col.id.equals(fields[0].getName())) {
							final boolean ascending = fields[0].getAscending();
							Collections.sort(devices, new Comparator<Device>() {
								public int compare(Device a, Device b) {
									Object x = col.getValue(a);
									Object y = col.getValue(b);
									// Compares string forms with nulls first: 9 and 10 compare as
									// "9" and "10", so 10 sorts before 9 ascending; descending
									// negates this and puts nulls last.
									int ret = x == null ? (y == null ? 0 : -1)
											: (y == null ? 1 : x.toString().compareTo(y.toString()));
									return ascending ? ret : -ret;
								}
							});
							// Stops at the first column whose id matches; with no match the list
							// keeps its current order.
							break;
						}
					}
				}

			} catch (JSONException e) {
				// An unparsable sort order is logged, and the list is returned in its current
				// order.
				log.warn(Messages.getMessage(""), e);
			}
		}
		// start and limit are not applied: the whole list is returned and totalCount[0] gets its
		// full size.
		totalCount[0] = devices.size();
		return devices;
	}

	@Override
	public ReportColumn[] getAllColumns() {
		return columns;
	}

	@Override
	protected boolean updateColumnVisibility() {
		return true;
	}

	@Override
	public TableState loadTableState() {
		// Built lazily from the column ids in array order, and kept until saveTableState replaces
		// it.
		if (tableState == null) {
			String[] ids = new String[columns.length];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = columns[i].id;
			}
			tableState = new TableState(ids);
		}
		return tableState;
	}

	public void setSchedulerContext(SchedulerWork schedulerWork) {
		this.schedulerWork = schedulerWork;
		if (schedulerWork != null) {
			progressInfo = new HashMap<Device, ScheduledWorkItem>();
			// Scans every work item against every device; a device matching several items keeps
			// the last, and devices added to the list later get no entry until this runs again.
			for (Iterator<ScheduledWorkItem> i = schedulerWork.getRunnables()
					.iterator(); i.hasNext();) {
				ScheduledWorkItem swi = i.next();
				for (Iterator<Device> j = devices.iterator(); j.hasNext();) {
					Device device = j.next();
					if (device.getId().equals(swi.getId())) {
						progressInfo.put(device, swi);
					}
				}
			}
		}
	}

	public SchedulerWork getSchedulerContext() {
		return schedulerWork;
	}

	@Override
	public void saveTableState(TableState tableState) {
		this.tableState = tableState;

	}
}
