/*
 * Backs a session-wide event-log search screen with a paged, sortable grid, column picking and a
 * tab-separated export. The form fields are turned into one criteria object by search, and reset
 * by showRecentEntries, which also runs when the component is created. Each grid load passes that
 * criteria to the event-log service with the requested row window and the first sort column; the
 * service also returns the total count. The table state, meaning the column order and sort, is
 * loaded lazily from the user's preferences and written back as JSON on every save. The column
 * pick list reads and writes that same state.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.EventLog;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.eventlog.EventLogService;
import com.alvavia.service.useradmin.PreferenceKeys;
import com.alvavia.util.export.ValueType;
import com.alvavia.util.export.ReportSource;
import com.alvavia.util.export.TabSeparatedWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Create;
import org.jboss.seam.annotations.Destroy;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

import unnamed.Messages;

/**
 * Session scope keeps the criteria, form values and table state across requests for the whole
 * login.
 */
@Name("searchsystemlog")
@Scope(ScopeType.SESSION)
@Restrict("#{identity.loggedIn}")
public class SearchSystemLogBean extends GridModel implements DeviceAttributesPickListAction.AttributesPickListConfig {

	
	@Logger
	private static Log log;

	/**
	 * The fixed suggestion list has two localized entries.
	 */
	private List<String> criteriaSuggestions = Arrays.asList( new String[] {Messages.get(""), Messages.get("")} );
	private List<EventLog.EventType> eventTypeSuggestions = Arrays.asList(EventLog.EventType.values());
  
	/**
	 * Column ids are used as sort names passed to the service, as names in the attribute pick
	 * list, and as the default column order.
	 */
	private GridModel.ReportColumn[] columns = new GridModel.ReportColumn[] {
			new ReportColumn(Messages.get("eventType"), Messages.get(""),
					AttributeDescriptor.DeviceAttributeDataType.STRING,
					new FacesUtils.NullConverter(), 200),
			new ReportColumn(Messages.get("createdTime"), Messages.get(""),
					AttributeDescriptor.DeviceAttributeDataType.DATE,
					FacesUtils.getLocalizedDateConverter(), 150),
			new ReportColumn(Messages.get("device.hwaddr"), Messages.get(""),
					AttributeDescriptor.DeviceAttributeDataType.STRING,
					new FacesUtils.NullConverter(), 100),
	    new ReportColumn(Messages.get("device.ipaddr"), Messages.get(""),
					AttributeDescriptor.DeviceAttributeDataType.STRING,
					new FacesUtils.NullConverter(), 100),
	      new ReportColumn(Messages.get("device.hostname"), Messages.get(""),
					AttributeDescriptor.DeviceAttributeDataType.STRING,
					new FacesUtils.NullConverter(), 100),
	      new ReportColumn(Messages.get("message"), Messages.get(""),
			AttributeDescriptor.DeviceAttributeDataType.STRING,
			new FacesUtils.NullConverter(), 400)
		};

    private GridModel.ReportColumn idColumn = new ReportColumn(Messages.get("id"), Messages.get(""),
			AttributeDescriptor.DeviceAttributeDataType.NUMERIC,
			new FacesUtils.NullConverter(), 0);


  	boolean searchInProgress = false;
    
    public void setCriteriaExpr(String criteriaExpr) {
      this.criteriaExpr = criteriaExpr;
    }

    public String getCriteriaExpr() {
      return criteriaExpr;
    }

    public void setCriteriaValue(String criteriaValue) {
      this.criteriaValue = criteriaValue;
    }
    
    public String getCriteriaValue() {
      return criteriaValue;
    }
    
    public void setStartDate(Date startDate) {
      this.startDate = startDate;
    }

    public Date getStartDate() {
      return startDate;
    }

    public void setEndDate(Date endDate) {
      this.endDate = endDate;
    }

  	public String getResultLabel() {
  		return resultLabel;
  	}
  	
  	public void setResultLabel(String resultLabel) {
  		this.resultLabel = resultLabel;
  	}
    
    /**
     * Clears the MAC, message value, dates, event type and user name. criteriaExpr keeps its
     * value.
     */
    private void clearSearchFields() {
  	      setMacAddress(null);
  	      setCriteriaValue(null);
  	      setStartDate(null);
  	      setEndDate(null);
  	      setEventType(null);
  	      setUserName(null);
    }
    
    public Date getEndDate() {
      return endDate;
    }

    public List<String> getCriteriaSuggestions() {
      return criteriaSuggestions;
    }

    public List<EventLog.EventType> getEventTypeSuggestions() {
      return eventTypeSuggestions;
    }

  @Override
  public GridModel.ReportColumn[] getAllColumns() {
  	return columns;
  }
  
  @Override
  public GridModel.ReportColumn getIdColumn() {
  	return idColumn;
  }

  private TableState ts=null; 
  /**
   * Returns the tablestate for the current table. If no tablestate is loaded yet,
   * the one stored in the user preferences or else the default one is used.
   */
  @Override
  public TableState loadTableState() {
	  // The stored preference is read only on the first call. After that, the cached state is
	  // returned until saveTableState replaces it.
	  if (ts == null) {
		  String tableStateStr = ServiceLocator.getUserAdminService().
		  getPreferenceValue(UserSettings.getCurrent().getUser(), PreferenceKeys.UserPreferencesKey.LOG_VIEW_SETTINGS);
		  
		  if (tableStateStr == null) {
			  // With no saved preference, every column is shown in array order.
			  ts = new TableState(getDefaultAttributeNames());
		  } else {
			  ts = new TableState(tableStateStr);
		  }
	  }
	  
	  return ts;
  }	

	/**
	 * Each save both caches the state and writes its JSON to the user's preferences, so the layout
	 * comes back in later sessions.
	 */
	@Override
  public void saveTableState(TableState tableState) { 
		ts = tableState;
		
		  String jsonString = tableState.getJSON().toString();
	  	  
		  ServiceLocator.getUserAdminService().
			setPreferenceValue(UserSettings.getCurrent().getUser(),
					PreferenceKeys.UserPreferencesKey.LOG_VIEW_SETTINGS, jsonString);

  }

    @Override
    public void setGridSelection(String gridSelection) {
    	super.setGridSelection(gridSelection);
    	// Changing the selection asks for the selected-entry area to be rendered again, so its
    	// details follow the grid.
    	DeviceEventSessionListener.getInstance().addReRender(Messages.get("selectedLogEntry"));
    }
    
  
  /**
   * Returns a string with the properties of the selected log entry,
   * or an empty string if no entry is selected or found.
   */
  public String getSelectedLogEntryHidden() {
	  // Only the first selected id is looked up. An empty string is returned when nothing is
	  // selected or the id no longer exists.
	  if (getSelection().isEmpty()) return "";
	  EventLogService eventLogService = ServiceLocator.getEventLogService();
	  EventLog selectedEntry = eventLogService.findEventLogById(getSelection().get(0).longValue());
	  if (selectedEntry == null) return "";
	  return new ToStringBuilder(selectedEntry).
		append(Messages.get("id"), selectedEntry.getId()).
		append(Messages.get("device"), selectedEntry.getDevice()).
		append(Messages.get("eventType"), selectedEntry.getEventType()).
		append(Messages.get("message"), selectedEntry.getMessage()).
		append(Messages.get("stackTrace"), selectedEntry.getStackTrace()).
		toString();
  }

	  private String resultLabel = "";

	  private EventLogService.EventLogSearchCriteria crit;
	  private String criteriaExpr;
	  private String criteriaValue;
	  private Date startDate;
	  private EventLog.EventType eventType;
	  private Date endDate;
	  private String macAddress;
	  private String userName;

    public void setMacAddress(String macAddress) {
    	this.macAddress = macAddress;
    }

    public String getMacAddress() {
    	return macAddress;
    }

    public void setUserName(String  user) {
    	userName = user;
    }

    public String  getUserName() {
        return userName;
    }

	  @Create public void created() {
		  log.info(Messages.get(""));
		  showRecentEntries();
	  }	  
	  @Destroy public void destroyed() {
		  log.info(Messages.get(""));
	  }
	  
	  /**
	   * The export is bound to the criteria in use now. A later search assigns a new object, so it
	   * does not change an exporter that already exists.
	   */
	  public FacesUtils.StreamingOutputExt getExporter() {
		return new Exporter(crit);
	  }

	/**
	 * Writes one tab-separated row per event for the given criteria, with six columns matching the
	 * grid's columns.
	 */
	public static class Exporter implements FacesUtils.StreamingOutputExt {
		final EventLogService.EventLogSearchCriteria crit;
		  public Exporter(EventLogService.EventLogSearchCriteria crit) {
			  this.crit = crit;
		  }

		@Override
		public void write(OutputStream output) throws IOException,
				WebApplicationException {
			List<ReportSource.ExportMetaData> metaData = new ArrayList<ReportSource.ExportMetaData>();
			metaData.add(new ReportSource.ExportMetaData(Messages.get("Event Type"), ValueType.STRING));
			metaData.add(new ReportSource.ExportMetaData(Messages.get("Time"), ValueType.DATE));
			metaData.add(new ReportSource.ExportMetaData(Messages.get("MAC Address"), ValueType.STRING));
			metaData.add(new ReportSource.ExportMetaData(Messages.get("IP Address"), ValueType.STRING));
			metaData.add(new ReportSource.ExportMetaData(Messages.get("Hostname"), ValueType.STRING));
			metaData.add(new ReportSource.ExportMetaData(Messages.get("Message"), ValueType.STRING));

			TabSeparatedWriter writer = new TabSeparatedWriter();
			// The header is written from the same metadata list that sizes each row, so the header
			// and the rows stay aligned.
			writer.writeHeader(metaData, output);

			// The export starts at row 0, has no sort column and is capped at 60000 entries.
			for (EventLog logEntry : ServiceLocator.getEventLogService().searchEvents(crit, 0, 60000, null, false)) {
				Object[] row = new Object[metaData.size()];
				row[0] = logEntry.getEventType().toString();
				row[1] = logEntry.getCreatedTime();
				
				// Entries without a device leave the MAC, IP and hostname cells null.
				if (logEntry.getDevice() != null) {
					row[2] = logEntry.getDevice().getHwaddr();
					row[3] = logEntry.getDevice().getIpaddr();
					row[4] = logEntry.getDevice().getHostname();
				}
				row[5] = logEntry.getMessage();
				
				writer.writeRow(row, metaData, output);
			}

		}

		@Override
		public String getFileName() {
			return Messages.get("systemlog.tsv");
		}

		@Override
		public String getContentType() {
			return "text/tab-separated-values";
		}

	}

		/**
		 * Unlike a load of everything, this search asks the service for just the requested window,
		 * plus a separate total count.
		 */
		@Override
		public List<?> loadGridData(int firstRow, int rowCount, int [] count) {

			TableState state = loadTableState();
	    	JSONArray arr = state.getSortOrder();
	    	String sortOrder = null;
	    	boolean sortAsc = false;
	    	if (arr != null) {
	    		try {
					SortField [] fields = TableState.fromSortOrderString(arr.toString());

					if (fields.length > 0) {
						ReportColumn[] allColumns = getAllColumns();
						for (int i = 0, n = allColumns.length;i<n;i++) {
							// A sort field that matches no column id leaves sortOrder null, so the
							// service is called with no sort name.
							if (allColumns[i].id.equals(fields[0].getName())) {
								sortOrder = fields[0].getName();
								sortAsc = fields[0].getAscending();
								break;
							}
						}

					}
				} catch (JSONException e) {
					log.warn(Messages.get(""), e);
				}
	    	}
			
			EventLogService eventLogService = ServiceLocator.getEventLogService();
		
			List<EventLog> results = eventLogService.searchEvents(crit,
					firstRow, rowCount, 
					sortOrder, sortAsc);
			// The count uses the same criteria, so the total agrees with the search filters.
			count [0] = eventLogService.countEvents(crit);
			
	        return results;

		}
		
	  /**
	   * Builds a new criteria object from the form fields. Returning null keeps the user on the
	   * same view.
	   */
	  public String search() {
		  log.info(Messages.get(""));
		  searchInProgress = true;
		  crit = new EventLogService.EventLogSearchCriteria();
		     if (getMacAddress() != null) {
		    	 // A MAC or message that is blank after trimming becomes null, so it does not act
		    	 // as a filter. The value that is kept is not trimmed.
		    	 crit.deviceName = (getMacAddress().trim().length() != 0) ? getMacAddress() : null;
		     }
		     crit.startDate = getStartDate();
		     crit.endDate = getEndDate();
		     if (getCriteriaValue() != null) {
		    	 crit.message = (getCriteriaValue().trim().length() != 0) ? getCriteriaValue() : null;
		     }
		     crit.eventType = getEventType();
		     crit.userName = getUserName();

		  resultLabel = Messages.get("");

		  return null;
	  }
	  

	  public String setRowCountAction() {
		 return null; 
	  }


	  /**
	   * Reset bean -> show "recent" entries as default
	   */
	  public String showRecentEntries() {
	      
	      // Form fields are cleared first, so the form matches the unfiltered criteria set below.
	      clearSearchFields();
	      log.info(Messages.get(""));
	      
	      // Empty criteria match every entry, so the grid shows the newest entries unfiltered.
	      crit = new EventLogService.EventLogSearchCriteria();

	      resultLabel = "";
	      return null;
	  }


	public void setEventType(EventLog.EventType eventType) {
		this.eventType = eventType;
	}


	public EventLog.EventType getEventType() {
		return eventType;
	}


	@Override
	public List<AttributeDescriptor> getAllAttributes() {
    	// Wraps each column as an attribute descriptor for the pick list. The name is the column
    	// id and the description is the column label.
    	ArrayList<AttributeDescriptor> result = new ArrayList<AttributeDescriptor>();
    	
    		
    	for (ReportColumn col : getAllColumns()) {
    		final ReportColumn column = col;
			result.add(new AttributeDescriptor() {
				
				@Override
				public String getName() {
					return column.id;
				}
				
				@Override
				public DeviceAttributeDataType getDataType() {
					// No data type or category is given, so these descriptors carry only a name
					// and a description.
					return null;
				}
				
				@Override
				public DeviceAttributeCategory getCategory() {
					return null;
				}
				
				@Override
				public String getDescription() {
					return column.name;
				}
			});
		}
    	
    	
    	return result;
	}


	@Override
	public String[] getDefaultAttributeNames() {
		String [] attributeNames = new String[columns.length];
		for (int i = 0, n = attributeNames.length;i<n;i++) {
			attributeNames[i] = columns[i].id;
		}
		return attributeNames;
	}

	@Override
	public String[] getSelectedAttributeNames() {
		// The columns that are currently selected are the table state's column order.
		return loadTableState().getColumnsOrder();
	}


	@Override
	public void saveSelection(String[] attributeNames) {
		// loadTableState guarantees that ts is set, so the next line saves that same updated
		// object and persists it.
		loadTableState().setColumnsOrder(attributeNames);
		saveTableState(ts);
	}


}
