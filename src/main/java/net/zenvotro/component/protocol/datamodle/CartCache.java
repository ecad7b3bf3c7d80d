/*
 * Keeps one shared, process-wide store of reservations for selection, plus customer tags, remarks
 * and return visits keyed by customer id. Every change made to items through this class is
 * followed by rebuildGroups, which regroups them by date. Most changes then run updateNameList,
 * which adds each date whose group is complete to names and drops dates whose group is not.
 * getSelectedItems must run before deselectNames, which works from the snapshot it leaves.
 * addItems or addUniqueItems must run first, since the other list-changing methods use items
 * without a null check.
 */
package net.zenvotro.component.protocol.datamodle;

import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.zenvotro.winbase.log.Logger;
import net.zenvotro.winbase.util.TimeUtils;

public class CartCache {

    private static CartCache instance;
    private List<Reservation> items;
    /**
     * Snapshot rebuilt by getSelectedItems and consumed by deselectNames.
     */
    private List<Reservation> selectedItems;
    // Each group holds the date under key 8211 and that date's reservations under key 8212.
    private List<SparseArray<Object>> groups;
    /**
     * Dates counted as complete; null until addName first runs.
     */
    private List<String> names;
    private Employee config;
    private List<CustomerInfo2> customers = null;
    /**
     * This and the next two maps are keyed by customer id; entries are only ever added or
     * overwritten.
     */
    private HashMap<String, CustomerInfo2.ReturnVisit> returnVisits = new HashMap<String, CustomerInfo2.ReturnVisit>();
    private HashMap<String, List<String>> tagsByCustomerId = new HashMap<String, List<String>>();
    private HashMap<String, String> remarksByCustomerId = new HashMap<String, String>();
    private long timestamp = 0;

    private CartCache() {
    }

    public static CartCache getInstance() {
        if (instance == null) {
            instance = new CartCache();
        }
        return instance;
    }

    /**
     * Replaces items with the incoming list in its order, without duplicates, but reuses the
     * stored instance for any reservation already present (by equals) so that its selection
     * survives; stored items missing from list are dropped. Example: stored [A selected, B] and
     * incoming [A2, C, C], with A2 equal to A, gives [A selected, C]. An empty store takes list as
     * is, duplicates included.
     */
    private void mergeItems(List<Reservation> list) {
        if (items.size() <= 0) {
            items.addAll(list);
        } else {
            List<Reservation> temp = new ArrayList<Reservation>();
            for (Reservation res : list) {
                if (!temp.contains(res)) {
                    if (!items.contains(res)) {
                        temp.add(res);
                    } else {
                        temp.add(findItem(res));
                    }
                }
            }
            items.clear();
            items.addAll(temp);
        }
    }

    /**
     * Clears and refills groups. Distinct dates, in first-seen order, go to
     * ProtocolDataManager.filterAndSortDates, and each returned date, in returned order, becomes a
     * group of every reservation whose date matches it ignoring case. A date that is not returned
     * gets no group, though its items stay in the list. A null or empty list, or a null result,
     * leaves groups empty but non-null.
     */
    private void rebuildGroups(List<Reservation> list) {
        if (groups == null) {
            groups = new ArrayList<SparseArray<Object>>();
        }
        groups.clear();
        if (list != null && list.size() > 0) {
            List<String> dates = new ArrayList<String>();
            for (Reservation res : list) {
                String date = res.getDate();
                if (!dates.contains(date)) {
                    dates.add(date);
                }
            }
            List<String> targets = ProtocolDataManager.getInstance()
                    .filterAndSortDates(dates, true, true);
            if (targets != null) {
                for (String date : targets) {
                    List<Reservation> subItems = new ArrayList<Reservation>();
                    Iterator<Reservation> iter = list.iterator();
                    while (iter.hasNext()) {
                        Reservation tmp = iter.next();
                        if (tmp.getDate().equalsIgnoreCase(date)) {
                            subItems.add(tmp);
                        }
                    }
                    SparseArray<Object> group = new SparseArray<Object>();
                    group.put(8211, date);
                    group.put(8212, subItems);
                    groups.add(group);
                }
            }
        }
    }

    /**
     * Adds to names each group date that isGroupComplete accepts and removes the others if
     * present; names whose date has no group are kept.
     */
    private void updateNameList() {
        List<String> exclude = new ArrayList<String>();
        for (SparseArray<Object> group : groups) {
            String name = (String) group.get(8211);
            if (isGroupComplete(name)) {
                addName(name);
            } else if (names != null && names.contains(name)) {
                if (!exclude.contains(name)) {
                    exclude.add(name);
                }
            }
        }
        if (exclude.size() > 0) {
            names.removeAll(exclude);
        }
    }

    /**
     * False when an active reservation lacks a reserve id; inactive ones are ignored and an empty
     * list counts as complete.
     */
    private boolean isComplete(List<Reservation> list) {
        boolean ret = true;
        Iterator<Reservation> iterator = list.iterator();
        while (iterator.hasNext()) {
            Reservation tmp = iterator.next();
            if (tmp.isActive()) {
                if (TextUtils.isEmpty(tmp.getReserveId())) {
                    ret = false;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the stored object equal to res, which carries cached state, or null when there is
     * none.
     */
    private Reservation findItem(Reservation res) {
        Reservation target = null;
        if (res != null && items != null) {
            for (Reservation iter : items) {
                if (iter.equals(res)) {
                    target = iter;
                    break;
                }
            }
        }
        return target;
    }

    public SparseArray<Object> getGroup(int index) {
        return groups != null && groups.size() > 0 && index < groups.size() && index >= 0 ? groups.get(index) : null;
    }

    /**
     * Returns the first customer whose id equals cusID. cusID must be non-null, and a null
     * customer list gives null.
     */
    public CustomerInfo2 findCustomerById(String cusID) {
        CustomerInfo2 target = null;
        if (customers != null) {
            for (CustomerInfo2 iter : customers) {
                if (cusID.equals(iter.getCustomerId())) {
                    target = iter;
                    break;
                }
            }
        }
        return target;
    }

    public void setTimestamp(long stamp) {
        this.timestamp = stamp;
    }

    public void putRemark(String id, String remark) {
        this.remarksByCustomerId.put(id, remark);
    }

    public void putTags(String id, List<String> tags) {
        this.tagsByCustomerId.put(id, tags);
    }

    public void putReturnVisit(String id, CustomerInfo2.ReturnVisit visit) {
        this.returnVisits.put(id, visit);
    }

    /**
     * Sets the selection on every item whose schedule id matches itemId ignoring case, then
     * regroups. names is not refreshed here and stays as it was until a later change runs
     * updateNameList.
     */
    public void setItemChecked(String itemId, boolean checked) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Reservation iter = items.get(i);
            if (itemId.equalsIgnoreCase(iter.getScheduleId())) {
                iter.setSelected(checked);
                items.set(i, iter);
            }
        }
        rebuildGroups(items);
    }

    /**
     * Rewrites src in place: each entry becomes the current group with the same date, keeping
     * src's order, and dates that are no longer grouped are dropped. Example: src [d1, d2] with
     * only d2 still grouped ends as [current d2 group].
     */
    public void replaceGroups(LinkedList<SparseArray<Object>> src) {
        List<SparseArray<Object>> tmp = new ArrayList<SparseArray<Object>>();
        for (SparseArray<Object> group : src) {
            String name = (String) group.get(8211);
            int index = findGroupIndex(name);
            if (index >= 0) {
                tmp.add(groups.get(index));
            }
        }
        src.clear();
        src.addAll(tmp);
    }

    /**
     * Keeps the list itself and copies each customer's tags and remarks into the maps; a null list
     * leaves the maps as they were.
     */
    public void setCustomers(List<CustomerInfo2> customers) {
        this.customers = customers;
        if (this.customers != null) {
            putTagsFromCustomers(this.customers);
            putRemarksFromCustomers(this.customers);
        }
    }

    /**
     * Changes the selection only for items that are in target (by equals), active and still
     * without a reserve id. It regroups but does not refresh names.
     */
    public void setChecked(List<Reservation> target, boolean checked) {
        int size = items.size();
        for (int i = 0; i < size; i++) {
            Reservation iter = items.get(i);
            if (target.contains(iter)) {
                if (iter.isActive()) {
                    if (TextUtils.isEmpty(iter.getReserveId())) {
                        iter.setSelected(checked);
                        items.set(i, iter);
                    }
                }
            }
        }
        rebuildGroups(items);
    }

    public void setConfig(Employee config) {
        this.config = config;
    }

    public List<CustomerInfo2> getCustomers() {
        return customers;
    }

    public CustomerInfo2.ReturnVisit getReturnVisit(String customerId) {
        return returnVisits.get(customerId);
    }

    /**
     * Here name is a date: stored items on that date (ignoring case) are removed, then the given
     * items are appended unless already present. The parameter shadows the field, hence
     * this.items. addUniqueItems already regroups and refreshes names, and the two calls after it
     * repeat that. Null arguments make it a no-op.
     */
    public void replaceItemsByName(String name, List<Reservation> items) {
        if (name != null && items != null) {
            List<Reservation> exclude = new ArrayList<Reservation>();
            Iterator<Reservation> iter = this.items.iterator();
            while (iter.hasNext()) {
                Reservation temp = iter.next();
                if (name.equalsIgnoreCase(temp.getDate())) {
                    if (!exclude.contains(temp)) {
                        exclude.add(temp);
                    }
                }
            }
            this.items.removeAll(exclude);
            addUniqueItems(items);
            rebuildGroups(this.items);
            updateNameList();
        }
    }

    /**
     * A later customer with an id already seen overwrites the earlier entry; customers must be
     * non-null.
     */
    public void putTagsFromCustomers(List<CustomerInfo2> customers) {
        Iterator<CustomerInfo2> iter = customers.iterator();
        while (iter.hasNext()) {
            CustomerInfo2 tmp = iter.next();
            this.tagsByCustomerId.put(tmp.getCustomerId(), tmp.getTags());
        }
    }

    public Employee getConfig() {
        return config;
    }

    public List<String> getTags(String cusID) {
        return tagsByCustomerId.get(cusID);
    }

    public void putRemarksFromCustomers(List<CustomerInfo2> customers) {
        Iterator<CustomerInfo2> iter = customers.iterator();
        while (iter.hasNext()) {
            CustomerInfo2 tmp = iter.next();
            this.remarksByCustomerId.put(tmp.getCustomerId(), tmp.getRemark());
        }
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getRemark(String cusID) {
        return remarksByCustomerId.get(cusID);
    }

    /**
     * srcs must be non-null even on first use, since mergeItems passes it to addAll or iterates
     * it.
     */
    public void addItems(List<Reservation> srcs) {
        if (items == null) {
            items = new ArrayList<Reservation>();
        }
        mergeItems(srcs);
        rebuildGroups(items);
        updateNameList();
    }

    /**
     * Returns the live list, or null when nothing is stored.
     */
    public List<Reservation> getItems() {
        return items != null && items.size() > 0 ? items : null;
    }

    /**
     * Appends each reservation not already stored (by equals), leaving stored ones untouched, then
     * regroups and refreshes names.
     */
    public void addUniqueItems(List<Reservation> list) {
        if (items == null) {
            items = new ArrayList<Reservation>();
        }
        Iterator<Reservation> iter = list.iterator();
        while (iter.hasNext()) {
            Reservation tmp = iter.next();
            if (!items.contains(tmp)) {
                items.add(tmp);
            }
        }
        rebuildGroups(items);
        updateNameList();
    }

    /**
     * name is compared with schedule ids ignoring case. Each match overwrites toBeRemoved, so only
     * the last matching item is removed. With no match, remove(null) leaves the list unchanged
     * unless the list holds a null.
     */
    public void removeItemsByName(String name) {
        if (!TextUtils.isEmpty(name)) {
            Reservation toBeRemoved = null;
            Iterator<Reservation> iterator = items.iterator();
            while (iterator.hasNext()) {
                Reservation tmp = iterator.next();
                if (name.equalsIgnoreCase(tmp.getScheduleId())) {
                    toBeRemoved = tmp;
                }
            }
            items.remove(toBeRemoved);
            rebuildGroups(items);
            updateNameList();
        }
    }

    /**
     * Returns the first group, in list order, whose parsed date plus one day (1000*60*60*24 =
     * 86,400,000 ms) is not before now. Example: a date that parses to midnight today qualifies
     * until midnight tomorrow. With no qualifying group it returns the last index, and it returns
     * -1 when there are no groups.
     */
    public int findCurrentGroupIndex() {
        int ret = -1;
        if (groups != null) {
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                SparseArray<Object> tmp = groups.get(i);
                String day = (String) tmp.get(8211);
                long stamp = TimeUtils.parseDateMillis(day);
                if (stamp + 1000 * 60 * 60 * 24 >= System.currentTimeMillis()) {
                    ret = i;
                    break;
                }
            }
            if (ret < 0 && size > 0) {
                ret = size - 1;
            }
        }

        return ret;
    }

    /**
     * Case-insensitive date match; returns -1 when the date is absent or groups is unbuilt. date
     * must be non-null.
     */
    public int findGroupIndex(String date) {
        int target = -1;
        if (groups != null) {
            int size = groups.size();
            for (int i = 0; i < size; i++) {
                SparseArray<Object> dayItems = groups.get(i);
                String name = (String) dayItems.get(8211);
                if (date.equalsIgnoreCase(name)) {
                    target = i;
                    break;
                }
            }
        }
        return target;
    }

    /**
     * For each id in excludeIds, matching stored items get delFlag "1" and lose their selection,
     * and they are dropped from the snapshot; whatever remains in the snapshot is then removed
     * from items. Example: snapshot [A, B, C] with excludeIds [B] keeps B in items, unselected and
     * flagged, removes A and C, and leaves the snapshot as [A, C]. This is a no-op when the
     * snapshot is null or empty.
     */
    public void deselectNames(List<String> excludeIds) {
        if (selectedItems != null && selectedItems.size() > 0) {
            List<Reservation> exclude = new ArrayList<Reservation>();
            if (excludeIds != null && excludeIds.size() > 0) {
                Iterator<String> iterator = excludeIds.iterator();
                while (iterator.hasNext()) {
                    String excludeId = iterator.next();
                    Iterator<Reservation> it = items.iterator();
                    while (it.hasNext()) {
                        Reservation temp = it.next();
                        if (excludeId.equalsIgnoreCase(temp.getScheduleId())) {
                            temp.setDelFlag("1");
                            temp.setSelected(false);
                        }
                    }
                    it = selectedItems.iterator();
                    while (it.hasNext()) {
                        Reservation temp = it.next();
                        if (excludeId.equalsIgnoreCase(temp.getScheduleId())) {
                            if (!exclude.contains(temp)) {
                                exclude.add(temp);
                            }
                        }
                    }
                }
                selectedItems.removeAll(exclude);
            }
            List<Reservation> toBeCanceled = new ArrayList<Reservation>();
            Iterator<Reservation> iter = selectedItems.iterator();
            while (iter.hasNext()) {
                Reservation temp = iter.next();
                if (!toBeCanceled.contains(temp)) {
                    toBeCanceled.add(temp);
                }
            }
            items.removeAll(toBeCanceled);
            rebuildGroups(items);
            updateNameList();
        }
    }

    /**
     * Refills selectedItems from items on each call and returns that same list, so later calls
     * change what earlier callers hold. Returns null, keeping the old snapshot, when items is null
     * or empty.
     */
    public List<Reservation> getSelectedItems() {
        List<Reservation> ret = null;
        if (items != null && items.size() > 0) {
            if (selectedItems == null) {
                selectedItems = new ArrayList<Reservation>();
            }
            selectedItems.clear();
            Iterator<Reservation> itemIter = items.iterator();
            while (itemIter.hasNext()) {
                Reservation tmp = itemIter.next();
                if (tmp.isSelected()) {
                    if (!selectedItems.contains(tmp)) {
                        selectedItems.add(tmp);
                    }
                }
            }
            ret = selectedItems;
        }
        return ret;
    }

    public void addName(String name) {
        if (names == null) {
            names = new ArrayList<String>();
        }
        if (!names.contains(name)) {
            names.add(name);
        }
    }

    public List<String> getNames() {
        return names;
    }

    public void removeName(String name) {
        if (names != null) {
            names.remove(name);
        }
    }

    /**
     * True only when the date's group has at least one active item without a reserve id and every
     * such item is selected; if isComplete holds, meaning no such item exists, the result is
     * false. Example: two active items without ids, both selected, gives true, while one
     * unselected gives false. An unknown date makes get(-1) throw, which is logged and reported as
     * false.
     */
    public boolean isGroupComplete(String name) {
        boolean ret = false;
        try {
            List<Reservation> target = (List<Reservation>) groups
                    .get(findGroupIndex(name))
                    .get(8212);
            if (!isComplete(target)) {
                Iterator<Reservation> iterator = target.iterator();
                while (iterator.hasNext()) {
                    Reservation tmp = iterator.next();

                    if (tmp.isActive()) {
                        if (TextUtils.isEmpty(tmp.getReserveId())) {
                            if (!tmp.isSelected()) {
                                return false;
                            }
                        }
                    }
                }
                ret = true;
            }
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return ret;
    }

    /**
     * True as soon as an active item in the group lacks a reserve id, and false if none does. Any
     * exception, such as get(-1) for an unknown date, is logged and reported as true.
     */
    public boolean hasMissingRequired(String name) {
        boolean ret = true;
        try {
            List<Reservation> target = (List<Reservation>) groups
                    .get(findGroupIndex(name))
                    .get(8212);
            Iterator<Reservation> iterator = target.iterator();
            while (iterator.hasNext()) {
                Reservation tmp = iterator.next();
                if (tmp.isActive()) {
                    if (TextUtils.isEmpty(tmp.getReserveId())) {
                        return true;
                    }
                }
            }
            ret = false;
        } catch (Exception e) {
            Logger.timeTraceError(e);
        }
        return ret;
    }

}
