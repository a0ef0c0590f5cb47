/*
 * Runs a modal dialog for device groups in two modes chosen by isSaveGroup. Save mode, set by the
 * constructor, creates or edits a named static or criteria-based group, while search mode, set by
 * openSearchDialog, only writes edited criteria onto an existing criteria group. openDialog
 * records the group being edited and loads its criteria, the page binds the name, type and
 * criteria JSON through the setters, and save either stores them through the device group service
 * or reports an error and keeps the dialog open. The two JSON getters describe the filter fields
 * and operators for the page.
 */
package com.alvavia.mc.ui;

import com.alvavia.mc.ui.ModalDialogController.ModalDialogBase;
import com.alvavia.service.ServiceLocator;
import com.alvavia.service.device.AttributeDescriptor;
import com.alvavia.service.device.DeviceGroupService;
import com.alvavia.service.device.DeviceGroupService.DeviceFilter.FilterOperator;
import com.alvavia.service.device.DeviceGroupView;
import com.alvavia.service.device.grouping.DeviceGroupCriteriaImpl;

import java.util.ArrayList;
import java.util.List;

import javax.faces.application.FacesMessage;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Begin;
import org.jboss.seam.annotations.End;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.security.Restrict;
import org.jboss.seam.faces.FacesMessages;
import org.jboss.seam.international.StatusMessage.Severity;
import org.jboss.seam.log.Log;
import org.richfaces.json.JSONArray;
import org.richfaces.json.JSONObject;

import unnamed.Messages;

@Name("deviceGroupAddAction")
@Scope(ScopeType.CONVERSATION)
@Restrict("#{identity.loggedIn}")
public class DeviceGroupAddAction implements ModalDialogBase {

    /**
     * Holds one filter row from the page: an attribute, a value and an operator, which starts as
     * CONTAINS.
     */
    public static class FilterDefinitionBean {

        private AttributeDescriptor attribute;

        private String value;

        private FilterOperator operator = FilterOperator.CONTAINS;

        public void setValue(String value) {
            this.value = value;
        }

        public AttributeDescriptor getAttribute() {
            return attribute;
        }

        public void setOperator(FilterOperator operator) {
            this.operator = operator;
        }

        public void setAttribute(AttributeDescriptor attribute) {
            this.attribute = attribute;
        }

        public FilterOperator getOperator() {
            return operator;
        }

        public String getValue() {
            return value;
        }
    }

    private String newDeviceGroupName;

    private DeviceGroupView existingGroup;
    
    /**
     * True unless openSearchDialog switched the dialog to search mode.
     */
    private boolean isSaveGroup;

    @In
    FacesMessages facesMessages;

    @Logger
    private static Log log;
    
    /**
     * Set from the page, or by openDialog when the edited group is criteria-based.
     */
    private boolean isDynamic = false;
    
    private String criteriaJson;

    /**
     * Returns a JSON array with one object per attribute holding its name and description, in the
     * list's order.
     */
    public String getFieldsJson(List<AttributeDescriptor> fields) throws Exception {
        JSONArray jans = new JSONArray();

        for (AttributeDescriptor field : fields) {
            JSONObject jobj = new JSONObject();
            jobj.put(Messages.get("name"), field.getName());
            jobj.put(Messages.get("description"), field.getDescription());
            jans.put(jobj);
        }
        
        return jans.toString();
    }
    
    /**
     * Lists every filter operator, each with its enum constant name and its display label.
     */
    public String getFilterOperatorsJson() throws Exception {
        JSONArray jans = new JSONArray();
        for(FilterOperator op : FilterOperator.values()) {
            JSONObject operator = new JSONObject ();
            operator.put(Messages.get("name"), op.name());
            operator.put(Messages.get("label"), op.getLabel());
            jans.put(operator);
        }
        return jans.toString();
    }
    
    public void setCriteriaJson(String criteriaJson) {
        this.criteriaJson = criteriaJson;
    }

    @Begin(nested = true)
    public String openSearchDialog(DeviceGroupView group) {
        isSaveGroup = false;
        return openDialog(group);
    }
    
    /**
     * In search mode the criteria go onto the existing group without any name checks; this path
     * casts existingGroup, so it expects a criteria group.
     */
    @End
    public String save() {
        if (!isSaveGroup) {
            ((DeviceGroupCriteriaImpl)existingGroup).setFilter(criteriaJson);
            closeDialog();
        } else {
        
            DeviceGroupService service = ServiceLocator.getDeviceGroupService();
            try {
                DeviceGroupView ug = service.findDeviceGroupByName(newDeviceGroupName);
                // The name is accepted only if no group has it or the group that has it is the one
                // being edited. Example: renaming group 7 to its own name passes, while choosing
                // the name of group 9 is rejected.
                if (ug != null && ((existingGroup==null || !ug.getId().equals(existingGroup.getId()))))
                {
                    facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), newDeviceGroupName);
                    return null;
                }
                if (this.isDynamic) {
                    // A dynamic group needs criteria; without them the dialog stays open with an
                    // error.
                    if (criteriaJson == null) {
                        facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), null);
                        return null;
                    }
                    if (criteriaJson != null)
                    {
                        // Parsing rejects malformed criteria: the exception lands in the catch
                        // below and nothing is saved.
                        JSONObject jans = new JSONObject(this.criteriaJson);
                        log.warn (jans.toString());
                    }
                    if(existingGroup == null)
                    {
                        existingGroup = service.createCriteriaGroup(newDeviceGroupName, this.criteriaJson);
                    } else {
                        service.updateCriteriaGroup(existingGroup, newDeviceGroupName, this.criteriaJson);
                    }
                } else {
                    // A new static group starts with no devices; an existing one is renamed only
                    // when the name changed, so saving it unchanged makes no service call.
                    if(existingGroup == null)
                    {
                        existingGroup = service.createStaticGroup(getNewDeviceGroupName(), new ArrayList<com.alvavia.mc.device.Device> ());
                    } else if(!existingGroup.getName().equals(newDeviceGroupName)){
                        service.updateGroupName(existingGroup, newDeviceGroupName);
                    }
                }
            } catch (Exception ex) {
                // Any service failure is shown with its message, and the null outcome keeps the
                // dialog open.
                facesMessages.add(FacesMessage.SEVERITY_ERROR, Messages.get(""), ex.getMessage());
                return null;
            }
            closeDialog();
        }
        return Messages.get("");
    }

    public boolean isDynamic() {
        return isDynamic;
    }

    public boolean isSaveGroup() {
        return isSaveGroup;
    }

    public String getCriteriaJson() {
        return criteriaJson;
    }
    
    
    @Begin(nested = true)
    public String openDialog(DeviceGroupView deviceGrp) {
        // In save mode a group with id -1 or one of the two built-in names is refused before the
        // dialog opens; otherwise its name pre-fills the field. A null group opens the dialog for
        // a new group.
        if (isSaveGroup && deviceGrp != null)
        {
            if (deviceGrp.getId().longValue() == -1L) {
                facesMessages.add(Severity.ERROR,Messages.get("") + deviceGrp.getName());
                return null;
            }
            if ("All Devices".equals(deviceGrp.getName()) || "In-progress".equals(deviceGrp.getName())) {
                facesMessages.add(Severity.ERROR,Messages.get("") + deviceGrp.getName());
                return null;
            }
            newDeviceGroupName = deviceGrp.getName();
        }
        this.existingGroup = deviceGrp;
        // A criteria-based group switches the dialog to dynamic and loads its criteria, or its
        // legacy filter in JSON form.
        if (existingGroup instanceof DeviceGroupCriteriaImpl) {
            isDynamic = true;
            this.criteriaJson = ((DeviceGroupCriteriaImpl) existingGroup).getCriteriaOrLegacyFilterJson(); 
        }
        ModalDialogController.getInstance().showModalPanel(this);

        return Messages.get("");
    }

    @End
    public void closeDialog()
    {
        ModalDialogController.getInstance().closeModalPanel();
    }

    @Override
    public String getShowModalPanelName()
    {
        return Messages.get("");
    }

    @Override
    public String getShowModalPanelParameters()
    {
        return Messages.get("");
    }

    public String getNewDeviceGroupName() {
        return newDeviceGroupName;
    }

    public void setNewDeviceGroupName(String newDeviceGroupName) {
        this.newDeviceGroupName = newDeviceGroupName;
    }

    @Override
    public String getIncludeViewId()
    {
        return Messages.get("");
    }

    /**
     * Starts in save mode; only openSearchDialog turns it off.
     */
    public DeviceGroupAddAction() {
        isSaveGroup = true;
    }

    /**
     * Edit mode means openDialog was given a group.
     */
    public boolean isEditMode() {
        return existingGroup != null;
    }

    public void setDynamic(boolean isDynamic) {
        this.isDynamic = isDynamic;
        // Leaving dynamic mode discards the criteria, so switching back needs them entered again.
        if (!isDynamic) {
            this.criteriaJson = null;
        }
    }

}
