/*
 * Page-scoped Seam component, open only to logged-in users, that backs the user administration
 * grid and its edit dialog. As a GridModel it supplies fixed column definitions, keeps the table
 * state in memory, and pages through users fetched from the user admin service, sorted by the
 * first stored sort field when that names a known column. Selected row ids from the grid drive the
 * edit, deactivate, reactivate and remove actions; adding and editing load a User into the modal
 * dialog, whose save activates and stores it. The shown service failures become faces messages,
 * and @Synchronized makes concurrent requests wait up to 15 seconds for the component.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.User;
import com.alvavia.mc.ui.util.FacesUtils;
import com.alvavia.mc.ui.util.GridModel;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.useradmin.UserAdminService;
import com.alvavia.service.useradmin.UserAdminService.SearchCriteria;
import com.alvavia.service.useradmin.UserAdminService.UserValidationException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;
import javax.faces.model.SelectItem;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Synchronized;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage;
import org.jboss.seam.log.Log;
import org.jboss.seam.security.Identity;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONException;
import org.richfaces.model.SortField;

import unnamed.Messages;

@Name("userManagementAction")
@Scope(ScopeType.PAGE)
@Synchronized(timeout = 15000)
@Restrict("#{identity.loggedIn}")
public class UserManagementAction extends GridModel implements ModalDialogController.ModalDialogBase {
    /**
     * The ids of these columns are the only names loadGridData accepts as a sort field.
     */
    private ReportColumn[] columns;
    private ReportColumn idColumn;
    
    @Logger
    Log log;
    
    @In
    private FacesMessages facesMessages;
    /**
     * Looked up once when the component is built, not injected.
     */
    private UserAdminService userAdminService = ServiceLocator.getUserAdminService();
    
    /**
     * The user bound to the edit dialog; addUser and editSelectedUser replace it, and save stores
     * it.
     */
    private User user = new User();

    private boolean verify;
    private SearchCriteria searchCriteria = new SearchCriteria();
    /**
     * Null until saveTableState or loadTableState sets it; it lasts only as long as this
     * page-scoped component.
     */
    private TableState ts = null;
    
    @In
    private Identity identity;

    public boolean isVerify() {
        return verify;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setVerify(boolean verify) {
        this.verify = verify;
    }

    @Override
    public ReportColumn[] getAllColumns() {
        return columns;
    }

    /**
     * A fresh User makes the dialog open empty.
     */
    public void addUser() {
        user = new User();
        ModalDialogController.getInstance().showModalPanel(this);
    }

    public void cancel() {
        ModalDialogController.getInstance().closeModalPanel();
    }

    @Override
    public ReportColumn getIdColumn() {
        return idColumn;
    }

    @Override
    public String getShowModalPanelName() {
        return Messages.get("userEditPanel");
    }

    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void reset() {
        searchCriteria = new SearchCriteria();
    }

    @Override
    public String getIncludeViewId() {
        return Messages.get("/userEdit.xhtml");
    }

    public void setSearchCriteria(SearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    /**
     * The order of these columns becomes the default column order in loadTableState; the id column
     * is NUMERIC and zero width, unlike the visible STRING columns.
     */
    public UserManagementAction() {
        columns = new ReportColumn[] {
            new ReportColumn(Messages.get("loginId"), Messages.get(""),
                             AttributeDescriptor.DeviceAttributeDataType.STRING, new FacesUtils.NullConverter(), 250),
            new ReportColumn(Messages.get("name"), Messages.get(""),
                             AttributeDescriptor.DeviceAttributeDataType.STRING,  new FacesUtils.NullConverter(), 200),
            new ReportColumn(Messages.get("emailId"), Messages.get(""),
                             AttributeDescriptor.DeviceAttributeDataType.STRING,  new FacesUtils.NullConverter(), 250),
            new ReportColumn(Messages.get("userGroup"), Messages.get(""),
                             AttributeDescriptor.DeviceAttributeDataType.STRING,  new FacesUtils.NullConverter(), 150),
            new ReportColumn(Messages.get("active"), Messages.get(""),
                             AttributeDescriptor.DeviceAttributeDataType.STRING,  new FacesUtils.NullConverter(), 50)
        };
        idColumn = new ReportColumn(Messages.get("id"), Messages.get(""),
                AttributeDescriptor.DeviceAttributeDataType.NUMERIC, new FacesUtils.NullConverter(), 0);
    }

    @Override
    public void saveTableState(TableState ts) {
        this.ts = ts;
    }

    @Override
    public String getShowModalPanelParameters() {
        return Messages.get("{}");
    }

    /**
     * Only the first selected id is edited, and an empty selection reports an error instead. If
     * the user is not found, the previous user stays bound, the dialog is not shown and the
     * exception text is reported.
     */
    public void editSelectedUser() {
    	if (getSelection().size() > 0) {
    		try {
    		    log.info(Messages.get(""));
    			Long id = getSelection().get(0);
    			user = userAdminService.getUserById(id);
    			ModalDialogController.getInstance().showModalPanel(this);
    		} catch(ObjectNotFoundException e) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + e);
            }
    	} else {
    		facesMessages.add(StatusMessage.Severity.ERROR, Messages.get(""));
    	}
    	
    	
    }

    /**
     * Each selected user is deactivated unless it is the logged-in user. That case is thrown as
     * UserValidationException so it shares the error reporting below, and the loop goes on to the
     * next id. user is assigned before any UserValidationException can arise, so the message can
     * include its login id.
     */
    public void deActivateUser() {
        for (Iterator<?> i = getSelection().iterator(); i.hasNext();) {
            long id = (Long) i.next();
            User user = null;
            try {
                user = userAdminService.getUserById(id);
                if(!isCurrentUser(user)){
                    user.setActive(false);
                    userAdminService.saveUser(user);
                } else {
                	throw new UserValidationException(Messages.get(""));
                }
            } catch(ObjectNotFoundException e) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + e);
            } catch (UserValidationException e) {
            	facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") +
            			user.getLoginId() + Messages.get("") + e.getMessage());
            }
        }
    }

    /**
     * Lazily builds a state holding only the column ids in declared order, so the five columns
     * give a five-element order; a state saved or built earlier is returned as is.
     */
    @Override
    public TableState loadTableState() {
        if (ts == null) {
            String [] columnsOrder = new String[columns.length];
            for (int i = 0; i < columnsOrder.length; i++) {
                columnsOrder[i] = columns[i].id;
            }
            ts = new TableState(columnsOrder);
        }
        return ts;
    }

    /**
     * No current-user check here: each selected user is activated and saved on its own, and a
     * failure is shown and logged without stopping the loop.
     */
    public void reActivateUser() {
        for (Iterator<?> i = getSelection().iterator(); i.hasNext();) {
            long id = (Long) i.next();
            User user = null;
            try {
                user = userAdminService.getUserById(id);
                user.setActive(true);
                userAdminService.saveUser(user);
            } catch(ObjectNotFoundException e) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + e);                
            } catch (UserValidationException e) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + user.toString() + Messages.get("") + e);
                log.error(Messages.get("") + user.toString() + Messages.get("") + e);
            }
        }
    }

    /**
     * Deletes each selected user; an id that is not found is reported and the remaining ids are
     * still processed.
     */
    public void removeUser() {
        for (Iterator<?> i = getSelection().iterator(); i.hasNext();) {
            long id = (Long) i.next();
            User user = null;
            try {
                user = userAdminService.getUserById(id);
                userAdminService.deleteUser(user);
            } catch(ObjectNotFoundException e) {
                facesMessages.add(StatusMessage.Severity.ERROR, Messages.get("") + e);
            }
        }
    }

    public User getUser() {
        return user;
    }

    /**
     * Marks the user active before every save, so saving an edited inactive user also reactivates
     * it. On validation failure the dialog stays open and each error goes to the control whose id
     * is the map key.
     */
    public void save() {
        user.setActive(true);
        try {
            userAdminService.saveUser(user);
            cancel();
        } catch (UserValidationException e) {
            for (Iterator<?> iterator = e.getErrors().entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
                facesMessages.addToControl((String) entry.getKey(), StatusMessage.Severity.ERROR, (String) entry.getValue());
            }
        }
    }

    /**
     * Compares the login id with the name of the authenticated principal; a null user or login id
     * gives false.
     */
    public boolean isCurrentUser(User user){
        if(user != null && user.getLoginId() != null){
            return user.getLoginId().equals(identity.getPrincipal().getName());
        } else {
            return false;
        }
    }

    /**
     * The stored JSON sort order is parsed into SortField objects, and only the first is used, and
     * only if its name matches a column id; otherwise the search runs with no sort field and
     * ascending false. A JSON error is logged and the search also runs unsorted.
     */
    @Override
    public List<?> loadGridData(int firstRow, int numberOfRows, int[] totalRowsCount) {
    	
    	JSONArray sortOrder = loadTableState().getSortOrder();
    	String sortField = null;
    	boolean ascending = false;
    	
    	if (sortOrder != null) {
            try {
                SortField[] fields = TableState.fromSortOrderString(sortOrder.toString());
                if (fields.length > 0) {
                	for (ReportColumn column : getAllColumns()) {
                        if (column.id.equals(fields[0].
                                         getName())) {
                        	sortField = fields[0].getName();
                        	ascending = fields[0].getAscending();                        	
                    	    break;
                        }                    
                    }
                }
                
            } catch (JSONException e) {
                log.warn(Messages.get(""),e);
            }
        }
    	searchCriteria.sortField = sortField;
    	searchCriteria.ascending = ascending;
    	List<?> allUsers = userAdminService.searchUsers(searchCriteria);
        // The total count goes back to the grid through the one-element array.
        totalRowsCount[0] = allUsers.size();
        // The whole result is fetched and paged in memory, with both ends clamped to its size:
        // e.g. 23 users, firstRow 20 and numberOfRows 10 give subList(20, 23), while firstRow 30
        // gives subList(23, 23), an empty page.
        return allUsers.subList(Math.min(firstRow, totalRowsCount[0]),
                firstRow + numberOfRows > totalRowsCount[0] ? totalRowsCount[0]
                    : firstRow + numberOfRows);
    }

    /**
     * One select item for each UserGroup constant, in declaration order, with the enum as the
     * value and its name as the label.
     */
    public static List<SelectItem> getAllUserGroups() {
        List<SelectItem> result = new ArrayList<SelectItem>();
        for(User.UserGroup userGroup : User.UserGroup.values()){
            result.add(new SelectItem(userGroup, userGroup.name()));
        }
        return result;
    }

}
