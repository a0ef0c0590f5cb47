/*
 * Serves a page-scoped grid of scheduled tasks, with search filters and actions to run, delete or
 * edit a selected task. Each filter getter and setter reads or writes one shared criteria object.
 * On each grid refresh, loadGridData copies the table's first sort column into that object, asks
 * the entity service for every matching task, and then pages the result in memory. The table state
 * holds the column order and sort, and lives only in this instance. The three actions each use
 * only the first selected id.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.task.EntityService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.Seam;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

import unnamed.Messages;

@Name("scheduleManagementAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout=15000)
@Restrict("#{identity.loggedIn}")
public class ScheduleManagementAction extends GridModel {
	@In
	private FacesMessages facesMessages;

    /**
     * The array order is the default column order. A column id chosen as the sort column is passed
     * to Property.valueOf in loadGridData, so every sortable id must equal a Property constant
     * name.
     */
    private GridModel.ReportColumn[] columns = new GridModel.ReportColumn[] {
    		new ReportColumn(Messages.get("name"), Messages.get(""),
    				AttributeDescriptor.DeviceAttributeDataType.STRING,
    				new FacesUtils.NullConverter(), 220),
    		new ReportColumn(Messages.get("startDate"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.DATE,
        			FacesUtils.getLocalizedDateConverter(), 150),
        	new ReportColumn(Messages.get("endDate"), Messages.get(""),
    	    		AttributeDescriptor.DeviceAttributeDataType.DATE,
    	    		FacesUtils.getLocalizedDateConverter(), 150),
    	    new ReportColumn(Messages.get("interval"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.NUMERIC,
        			new FacesUtils.NullConverter(), 60),
        	new ReportColumn(Messages.get("intervalType"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.STRING,
        			new FacesUtils.NullConverter(), 80),
    		new ReportColumn(Messages.get("processCount"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.NUMERIC,
        			new FacesUtils.NullConverter(), 140),
        	new ReportColumn(Messages.get("status"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.STRING,
        			new FacesUtils.NullConverter(), 100),
        	new ReportColumn(Messages.get("modifiedDate"), Messages.get(""),
        			AttributeDescriptor.DeviceAttributeDataType.DATE,
        			FacesUtils.getLocalizedDateConverter(), 150)
    	};

    /**
     * A width of 0 gives the id column no visible space.
     */
    private GridModel.ReportColumn idColumn = new ReportColumn(Messages.get("id"), Messages.get(""),
			AttributeDescriptor.DeviceAttributeDataType.NUMERIC,
			new FacesUtils.NullConverter(), 0);


    @Override
    public GridModel.ReportColumn[] getAllColumns() {
    	return columns;
    }
    
    @Override
    public GridModel.ReportColumn getIdColumn() {
    	return idColumn;
    }
    
    /**
     * Only this page-scoped instance holds the state, so saving it does not outlive the page.
     */
    private TableState ts=null;
	@Override
	public void saveTableState(TableState tableState) { 
		ts = tableState;
	}


	/**
	 * Returns the tablestate for the current table. If no tablestate exists,
	 * the default one will be initialized, inserted and returned.
	 */
	@Override
	public TableState loadTableState() {
	  // The first call builds a default state whose column order is the column ids in array order.
	  // Later calls return that same object until saveTableState replaces it.
	  if (ts == null) {
		  
		  String[] columnOrder = new String[columns.length];
		  for (int c=0; c<columnOrder.length; c++)
			  columnOrder[c] = columns[c].id;
		  
		  ts = new TableState(columnOrder);
	  }
	  
	  return ts;
	}	
		
    public void setName(String  name) {
    	criteria.name = name;
    }

    public String  getName() {
        return criteria.name;
    }

    public void setUserName(String  user) {
    	criteria.userName = user;
    }

    public String  getUserName() {
        return criteria.userName;
    }

    public void setScheduleType(String scheduleType) {
    	criteria.componentName = scheduleType;
    }

    public String getScheduleType() {
        return criteria.componentName;
    }

    public void setStartDate(Date startDate) {
    	criteria.startDate = startDate;
    }

    public Date getStartDate() {
        return criteria.startDate;
    }

    public void setEndDate(Date endDate) {
    	criteria.endDate = endDate;
    }

    public Date getEndDate() {
        return criteria.endDate;
    }

    public void setLastRunStartDate(Date startDate){
    	criteria.lastRunStartDate = startDate;
    }

    public Date getLastRunStartDate() {
    	return criteria.lastRunStartDate;
    }

    public void setLastRunEndDate(Date endDate){
    	criteria.lastRunEndDate = endDate;
    }

    public Date getLastRunEndDate() {
    	return criteria.lastRunEndDate;
    }


    /**
     * All the filter accessors above share this object. Replacing it in clearSearchCriteria resets
     * every filter and any sort order in one step.
     */
    EntityService.ScheduledTaskInfoSearchCriteria criteria = new EntityService.ScheduledTaskInfoSearchCriteria();

    public ScheduleManagementAction() {

    }

    public void clearSearchCriteria(){
    	criteria = new EntityService.ScheduledTaskInfoSearchCriteria();
    }

    @Logger
	Log log;

    /**
     * Builds the sort from the table state, runs the full search and returns only the requested
     * slice. The total match count goes into count[0].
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

				// Only the first sort field counts, and it is used only if its name equals one of
				// the column ids.
				if (fields.length > 0) {
					ReportColumn[] allColumns = getAllColumns();
					for (int i = 0, n = allColumns.length;i<n;i++) {
						if (allColumns[i].id.equals(fields[0].getName())) {
							sortOrder = fields[0].getName();
							sortAsc = fields[0].getAscending();
							break;
						}
					}
			    	// A new map is made on each call, so the criteria never carry more than one
			    	// sort key.
			    	criteria.sortOrder = new HashMap<>();
			    	criteria.sortOrder.put(EntityService.ScheduledTaskInfoSearchCriteria.Property.valueOf(EntityService.ScheduledTaskInfoSearchCriteria.Property.class, sortOrder).name(), sortAsc);

				}
			} catch (JSONException e) {
				log.warn(Messages.get(""), e);
			}
    	}

		// The operator is set again on every load, whatever was stored in the criteria before.
		criteria.scheduledTimeSearchOperator = EntityService.ScheduledTaskInfoSearchCriteria.Operator.lessThanEqual;

		EntityService entityService = ServiceLocator.getEntityService();

        // Every matching task is loaded, and paging is then done on this list in memory.
        List<?> items = entityService.findScheduledTasks(criteria);
        
        // Example: firstRow 20, rowCount 10, 25 items. lastRow is 30, clamped to 25, so the slice
        // is 20 to 25. With firstRow 30, Math.min gives 25 and the slice is empty instead of out
        // of range.
        int lastRow = firstRow+rowCount;
        if (lastRow>items.size())
        	lastRow = items.size();
        	
        List<?> returnList = items.subList(Math.min(firstRow, lastRow), lastRow);
        // count is an out-parameter, and its first slot receives the total before paging.
        count[0] = items.size();
                    
        return returnList;
    }

    /**
     * Runs only the first selected id. With no selection, nothing happens.
     */
    public void executeSelectedSchedule() {
       	if (getSelection().size() > 0) {
	    	try {
	    		EntityService entityService = ServiceLocator.getEntityService();
	    		entityService.runNow(getSelection().get(0));
	    	} catch (Exception e) {
	    		// The exception text is appended to the localized message, so the user sees the
	    		// cause.
	    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + e.getMessage());
	    	}
       	}
    }

	public void deleteSelectedSchedule() {
		if (getSelection().size() > 0) {
			try {
				EntityService entityService = ServiceLocator.getEntityService();
				// Only IllegalArgumentException is caught and logged here. Any other exception
				// leaves this method.
				entityService.deleteTask(getSelection().get(0).longValue());
				
			} catch (IllegalArgumentException e) {
				log.warn(Messages.get(""));
			}
		}
	}

	public void editSelectedSchedule() {
       	if (getSelection().size() > 0) {
	   		try {
	   			log.info(Messages.get(""));
	   			EntityService entityService = ServiceLocator.getEntityService();
	    		EntityService.ScheduledTask objectToEdit = entityService.loadTask(getSelection().get(0));
	    		if (objectToEdit == null) { 
		    		log.error(Messages.get(""));
	    			return; 
	    		}
	    		// The task opens in the modal dialog only when the loaded object is itself a
	    		// dialog. Otherwise an error is shown and logged.
	    		if (objectToEdit instanceof ModalDialogController.ModalDialogBase) {
		    		ModalDialogController.getInstance().showModalPanel((ModalDialogController.ModalDialogBase)objectToEdit);
	    		} else {
		    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
		    		log.error(Messages.get(""));
	    		}
	    	} catch (Exception e) {
	    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
	    		// The selected id is passed as a log parameter, so the failing task can be
	    		// identified.
	    		log.error(Messages.get(""), e, getSelection().get(0));
	    	}
		}
	}
	
	/**
	 * The first option has an empty value, meaning no type filter. Each other option value is a
	 * Seam component name.
	 */
	public List<SelectItem> getScheduleTypes() {
		List<SelectItem> selectItems = new ArrayList<SelectItem>();
		
    	// Add option for all rows
    	selectItems.add(new SelectItem("", Messages.get("")));
   		
   		// The selected value reaches setScheduleType, which stores it as criteria.componentName.
   		selectItems.add(new SelectItem(Seam.getComponentName(DeviceAddAction.class), Messages.get("")));
   		selectItems.add(new SelectItem(Seam.getComponentName(DeviceFirmwareUpgradeAction.class), Messages.get("")));
    	return selectItems;
	}

}
