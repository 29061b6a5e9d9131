/*
 * Shows a list of risk-reason rows in a full-screen bottom sheet, grouped under sticky section
 * headers, where the user can add, edit and soft-delete rows, and reports the result to a listener
 * when the sheet closes. newInstance stores the header, risk id, the rows and a set of template
 * rows as JSON in the arguments; onCreate decodes them, and onActivityCreated builds the list,
 * adding templates for any code type that has no live rows. Adapter click handlers feed
 * addRiskRow, rebuildList and refreshList, which replace the adapter (and, in refreshList, the
 * RecyclerView itself), so code must always read the current adapter and recyclerView fields. The
 * fragment-level flags editing, skipEmptyCheck, warningShown and canAdd are shared by every
 * adapter instance. The close icon and the back key dismiss only when allRowsComplete passes, and
 * onDismiss drops rows with no MaintenanceRiskId before calling the listener, which must be set
 * before the sheet is dismissed.
 */
package app.longpress;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.models.InfoDetailButtonParameter;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.solrabex.zenratro.ui.dynamic.DynamicActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.marshalchen.ultimaterecyclerview.UltimateViewAdapter;
import com.marshalchen.ultimaterecyclerview.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import app.enums.AlertType;

import app.ui.AppHelper;

import app.zenratro.service.RequestBuilderFactory;

import app.dialog.CustomAlertDialog;

/**
 * BottomSheetDialogFragment tabanlı popup.
 * Headerli bir RecyclerView gösterir, layout'u custom XML üzerinden inflate eder.
 */
public class RiskDetailPopup extends BottomSheetDialogFragment {

    /**
     * Host activity, assigned in setupViews before the list is built, because row filtering, field
     * lookups and the tab's button parameters all go through it.
     */
    private DynamicActivity activity;
    /**
     * Replaced by a new view in refreshList, so a reference taken before a refresh points at a
     * view that is no longer shown.
     */
    private UltimateRecyclerView recyclerView;
    /**
     * Rows passed in through newInstance; only bindRecycler reads them, to build the first list.
     */
    private List<List<Field>> areasData = new ArrayList<>();
    /**
     * Template rows; addRiskRow and rebuildList pass each of their fields through toCopy before
     * putting them in the list, and never add these lists themselves.
     */
    private List<List<Field>> tmpAreasData = new ArrayList<>();
    /**
     * Recreated by refreshList, addRiskRow and bindRecycler; onDismiss, the close icon and the
     * back key read the items of whichever instance is current.
     */
    private DetailAdapter adapter;
    private String header;
    private String riskId;
    /**
     * Kept so the old decoration can be detached before a new one is added; with two attached,
     * every section header would be drawn twice.
     */
    private StickyRecyclerHeadersDecoration headerDecoration;

    /**
     * Stretches the dialog window to the whole screen; the dialog and its window exist by onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Objects.requireNonNull(dialog.getWindow())
                    .setLayout(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT
                    );
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dropping the title must be requested before the window gets its content, which happens
        // after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);

        // Disable cancelling by outside touch once the dialog is shown
        dialog.setOnShowListener(dialogInterface -> {
            // The bottom sheet container only exists once the dialog is shown, so its behaviour is
            // set in the show listener.
            BottomSheetDialog bottomSheet = (BottomSheetDialog) dialogInterface;
            bottomSheet.setCanceledOnTouchOutside(false);

            // Set up the bottom sheet behavior
            FrameLayout bottomSheetContainer = bottomSheet.findViewById(R.id.design_bottom_sheet);
            if (bottomSheetContainer != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheetContainer);
                // With hiding off, the sheet cannot be dragged away, leaving the close icon and
                // the back key, both gated by allRowsComplete, as the ways to close it.
                behavior.setHideable(false);
            }
        });
        return dialog;
    }

    /**
     * Yeni bir popup oluştur: verileri JSON olarak bundle'a koy.
     */
    public static RiskDetailPopup newInstance(String header, List<List<Field>> data, List<List<Field>> tmpAreasData, String riskId) {
        // The row lists go into the Bundle as JSON strings, one for the rows and one for the
        // templates, and onCreate reads them back under the same keys.
        Bundle args = new Bundle();
        RiskDetailPopup frag = new RiskDetailPopup();
        args.putString("PopupHeader", header);
        args.putString("RiskId", riskId);
        args.putString("TmpAreasData", new Gson().toJson(tmpAreasData));
        args.putString("areasData", new Gson().toJson(data));
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate; a missing or empty JSON string leaves the
        // matching field as its initial empty list.
        Bundle args = getArguments();
        if (args != null) {
            header = args.getString("PopupHeader");
            riskId = args.getString("RiskId");
            String listjson = args.getString("areasData");
            String tmpAreasData = args.getString("TmpAreasData");

            if (!TextUtils.isEmpty(tmpAreasData)) {
                // The TypeToken keeps the generic type so Gson builds Field objects for each inner
                // list instead of generic maps.
                this.tmpAreasData = new Gson().fromJson(tmpAreasData, new TypeToken<ArrayList<List<Field>>>(){}.getType());
            }

            if (!TextUtils.isEmpty(listjson)) {
                this.areasData = new Gson().fromJson(listjson, new TypeToken<ArrayList<List<Field>>>() {
                }.getType());
            }
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sub_template_detail_popup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();
    }

    @SuppressLint("WrongViewCast")
    private void setupViews() {
        // The host must be a DynamicActivity or this cast throws; the field is set before
        // bindRecycler because filterByCodeType needs it.
        this.activity = (DynamicActivity) getActivity();
        View view = Objects.requireNonNull(getView());

        bindRecycler(view);
        TextView headerView = getView().findViewById(R.id.TxtGetDetailHeader);

        headerView.setText(header);

        ImageView iv = getView().findViewById(R.id.closeIcon);
        iv.setOnClickListener(v -> onCloseClicked(v));

        // Routes the back key to onBackKey, which decides whether the sheet may close.
        Objects.requireNonNull(getDialog()).setOnKeyListener((dialog, keyCode, event) -> onBackKey(dialog, keyCode, event));
    }

    private void startEditAt(Integer position) {
        // Returns null when the row at that position has not been laid out, and then no edit
        // starts; addRiskRow calls this through post so the list has had a layout pass first.
        DetailAdapter.DetailItemHolder holder = (DetailAdapter.DetailItemHolder) recyclerView.mRecyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            adapter.startEdit(holder);
        }
    }

    /**
     * Returns the live rows of one code type: rows whose IsDelete field exists and is not "false"
     * are skipped, and among the rest a CodeType of "0" or "1" picks the bucket, with other values
     * dropped. urun "0" returns the type-0 rows and any other value returns the type-1 rows.
     * Example: a live type-0 row, a type-1 row with IsDelete "true" and a live type-1 row give one
     * row for "0" and one for "1".
     */
    private List<List<Field>> filterByCodeType(String urun, List<List<Field>> dataList) {
        List<List<Field>> filteredList = new ArrayList<>();
        List<List<Field>> filteredList2 = new ArrayList<>();
        for (List<Field> itemList : dataList) {
            Field isDeleteField = AppHelper.getInstance(activity).findField(itemList, "IsDelete");

            if (isDeleteField != null) {
                if (!isDeleteField.control.value.equals("false")) {
                    continue;
                }
            }

            for (Field field : itemList) {
                if (field.control.id.equals("CodeType")) {
                    if (field.control.value.equals("0")) {
                        filteredList.add(itemList);
                    } else if (field.control.value.equals("1")) {
                        filteredList2.add(itemList);
                    }
                }
            }
        }

        return !Objects.equals(urun, "0") ? filteredList2 : filteredList;
    }

    public interface ResultCallback {
        /**
         * Receives the final rows, the host's selected tab index and the risk id this sheet was
         * opened for.
         */
        void onResult(List<List<Field>> result, Integer urun, String riskId);
    }

    private ResultCallback listener;

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when no listener is set; the tab index is read from the activity at the moment
     * of the call.
     */
    public void notifyResult(List<List<Field>> result) {
        if (listener != null) {
            listener.onResult(result, activity.selectedTabIndex, riskId);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Rows with a null MaintenanceRiskId are unfilled templates, so they are removed before
        // reporting; soft-deleted rows stay, with IsDelete "true", so the receiver sees the
        // deletions and any edited values.
        List<List<Field>> unlinkedRiskReasons = findUnlinkedRows();

        adapter.items.removeAll(unlinkedRiskReasons);

        notifyResult(adapter.items);
    }

    /**
     * Adapter’mız
     */
    public class DetailAdapter extends UltimateViewAdapter<DetailAdapter.DetailItemHolder> {

        /**
         * This adapter's own list; refreshList and addRiskRow build each adapter from a new
         * ArrayList, so removals here do not reach the list the previous adapter held.
         */
        private final List<List<Field>> items;

        public DetailAdapter(List<List<Field>> items) {
            this.items = items;
        }

        public List<Field> getItem(final int position) {
            // Shifts the position by one when a custom header view occupies the first slot, and
            // returns null past the end of the list.
            int pos = customHeaderView != null ? position - 1 : position;
            if (pos < items.size()) {
                return items.get(pos);
            }
            return null;
        }

        @Override
        public long generateHeaderId(int position) {
            // The fourth field of each row carries the section; rows with the same sectionIndex
            // share one sticky header, and an empty or null sectionText gives -1.
            if (!TextUtils.isEmpty(getItem(position).get(3).sectionText) && !getItem(position).get(3).sectionText.isEmpty())
                return getItem(position).get(3).sectionIndex;
            else
                return -1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sub_template_1_detail_header_item, parent, false);

            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView lblTblHeader = holder.itemView.findViewById(R.id.TxtHeader);
            // Reads the same fourth field as generateHeaderId; String.valueOf shows a null
            // sectionText as the text "null".
            lblTblHeader.setText(String.valueOf(getItem(position).get(3).sectionText));
        }

        @Override
        public DetailItemHolder newFooterHolder(View view) {
            // No footer or header holders are supplied to the base adapter.
            return null;
        }

        @Override
        public DetailItemHolder newHeaderHolder(View view) {
            return null;
        }

        @Override
        public int getAdapterItemCount() {
            return items.size();
        }

        @Override
        public DetailItemHolder onCreateViewHolder(ViewGroup parent) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sub_template_detail_popup_item, parent, false);
            return new DetailItemHolder(v);
        }

        @SuppressLint({"NotifyDataSetChanged", "ResourceAsColor"})
        @Override
        public void onBindViewHolder(DetailItemHolder holder, int position) {
            // Binds only positions inside the list, and skips position 0 when a custom header view
            // takes that slot.
            if (position < getItemCount() && (customHeaderView != null ? position <= items.size() : position < items.size()) && !(customHeaderView != null && position <= 0)) {
                List<Field> item = items.get(position);

                Field Code = AppHelper.getInstance(activity).findField(item, "Code");
                Field Name = AppHelper.getInstance(activity).findField(item, "Name");
                Field Description = AppHelper.getInstance(activity).findField(item, "Description");
                Field CodeType = AppHelper.getInstance(activity).findField(item, "CodeType");
                Field MaintenanceRiskId = AppHelper.getInstance(activity).findField(item, "MaintenanceRiskId");
                Field IsDelete = AppHelper.getInstance(activity).findField(item, "IsDelete");

                // canAdd lives on the fragment, so once any bind has seen Add enabled, every later
                // row and adapter shows the green add button.
                holder.addText.setBackgroundResource(canAdd ? R.drawable.green_add_button_background : R.drawable.gray_add_button_background);

                // Soft-deleted rows stay in the list so they can be reported on dismiss; a missing
                // control counts as deleted.
                if (IsDelete != null && (IsDelete.control == null || !IsDelete.control.value.equals("false"))) {
                    // Deleted rows are hidden
                    holder.infoPanel.setVisibility(View.GONE);
                } else {
                    holder.infoPanel.setVisibility(View.VISIBLE);
                    // Template rows have no MaintenanceRiskId value, so their info panel stays
                    // hidden and only the section's add panel can show for them.
                    if (MaintenanceRiskId != null && MaintenanceRiskId.control.value == null) {
                        holder.infoPanel.setVisibility(View.GONE);
                    }

                    holder.doneIcon.setVisibility(View.GONE);

                    holder.editIcon.setVisibility(View.GONE);
                    holder.clearIcon.setVisibility(View.GONE);
                    holder.addPanel.setVisibility(View.GONE);
                    // The add panel's final visibility is settled further down by the section
                    // check.
                    holder.addPanel.setVisibility(View.VISIBLE);

                    // Each button parameter of the selected tab turns its control on only when its
                    // Value parses as true, compared without regard to case; other names are
                    // ignored.
                    for (InfoDetailButtonParameter info : activity.getTabAt(activity.selectedTabIndex).parameter) {
                        if (Boolean.parseBoolean(info.Value)) {
                            switch (info.Name) {
                                case "Delete":
                                    holder.clearIcon.setVisibility(View.VISIBLE);
                                    break;
                                case "Add":
                                    canAdd = true;
                                    holder.addText.setBackgroundResource(R.drawable.green_add_button_background);
                                    break;
                                case "Edit":
                                    holder.editIcon.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }
                    }

                    holder.label1.setText(Code.control.attribute.placeholder);
                    holder.label2.setText(Name.control.attribute.placeholder);
                    holder.label3.setText(Description.control.attribute.placeholder);
                    // A null value and the text "null" both show as an empty field.
                    holder.value1.setText(Code.control.value != null && !Code.control.value.equals("null") ? Code.control.value : "");
                    holder.value2.setText(Name.control.value != null && !Name.control.value.equals("null") ? Name.control.value : "");
                    holder.value3.setText(Description.control.value != null && !Description.control.value.equals("null") ? Description.control.value : "");

                    // The handlers capture this row's own Field objects, so edits and deletes
                    // write straight into the rows the adapter holds.
                    holder.clearIcon.setOnClickListener(v -> onDeleteClicked(IsDelete, holder, v));

                    holder.doneIcon.setOnClickListener(v -> onConfirmClicked(holder, Name, Code, Description, v));

                    holder.editIcon.setOnClickListener(v -> onEditClicked(holder, v));
                }

                // The add panel shows only on the first row of a section, found by comparing
                // sectionText with the previous row; for sections A, A, B, rows 0 and 2 get it.
                // This runs whatever the row's delete state.
                if (position > 0) {
                    holder.addPanel.setVisibility(View.GONE);

                    String currentSection = item.get(3).sectionText;
                    String previousSection = items.get(position - 1).get(3).sectionText;

                    if (!currentSection.equals(previousSection)) {
                        holder.addText.setText(getString(R.string.risk_detail_add_new_risk_reason, currentSection));
                        holder.addPanel.setVisibility(View.VISIBLE);

                        // The click handler is attached only when adding is enabled, so a grey add
                        // button does nothing.
                        if (canAdd)
                            holder.addCard.setOnClickListener(v -> onFirstAddClicked(CodeType, position, v));
                    }
                } else {
                    // Position 0 always starts a section, so its add panel is shown with no
                    // comparison.
                    holder.addText.setText(getString(R.string.risk_detail_add_new_risk_reason, item.get(3).sectionText));

                    if (canAdd)
                        holder.addCard.setOnClickListener(v -> onAddClicked(CodeType, position, v));

                    holder.addPanel.setVisibility(View.VISIBLE);
                }
            }
        }

        private void onDeleteClicked(Field IsDelete, DetailItemHolder holder, View v) {
            // Rows with an IsDelete field are soft-deleted and stay in the list. Rows without one
            // are removed outright. If either code type has no live rows left afterwards,
            // rebuildList brings back the templates for that type. The rebuilt list shows every
            // row unedited, so an edit under way ends here.
            editing = false;
            // Soft delete writes into the row's own Field, so the row stays in items with IsDelete
            // "true" and refreshList hides it.
            if (IsDelete != null) {
                IsDelete.control.value = "true";
            } else {
                items.remove(holder.getAdapterPosition());
            }
            refreshList(items);

            if (filterByCodeType("0", items).isEmpty() || filterByCodeType("1", items).isEmpty())
                rebuildList(items, false);
        }

        private void onConfirmClicked(DetailItemHolder holder, Field Name, Field Code, Field Description, View v) {
            // An empty Code field blocks the commit and shows a warning, unless the scroll
            // listener set skipEmptyCheck, which forces the commit once and is cleared here.
            if (holder.editField1.getText().toString().isEmpty() && !skipEmptyCheck) {
                checkFieldNotEmpty(holder.editField1, holder.label1.getText().toString());
            } else {
                skipEmptyCheck = false;
                editing = false;
                finishEdit(holder, Name, Code, Description);
            }
        }

        private void onEditClicked(DetailItemHolder holder, View v) {
            startEdit(holder);
        }

        private void onFirstAddClicked(Field CodeType, int position, View v) {
            // The new row is inserted at this position, which is the first row of the clicked
            // section, so it lands at the top of that section.
            addRiskRow(CodeType.control.value, position, items);
        }

        private void onAddClicked(Field CodeType, int position, View v) {
            addRiskRow(CodeType.control.value, position, items);
        }

        /**
         * Looks up every view of a row once, so binding does not search the view tree again.
         */
        public class DetailItemHolder extends RecyclerView.ViewHolder {
            final TextView value1, value2, value3, label1, label2, label3, editField1, editField2, editField3, addText;
            final ImageView clearIcon, editIcon, doneIcon;
            LinearLayout addPanel, infoPanel;
            CardView addCard;

            final View itemView;

            public DetailItemHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                label1 = itemView.findViewById(R.id.lblTblHeader1Detail);
                label2 = itemView.findViewById(R.id.lblTblHeader2Detail);
                label3 = itemView.findViewById(R.id.lblTblHeader3Detail);
                value1 = itemView.findViewById(R.id.txtItem1Detail);
                value2 = itemView.findViewById(R.id.txtItem2Detail);
                value3 = itemView.findViewById(R.id.txtItem3Detail);
                editField1 = itemView.findViewById(R.id.editTxtItem1Detail);
                editField2 = itemView.findViewById(R.id.editTxtItem2Detail);
                editField3 = itemView.findViewById(R.id.editTxtItem3Detail);
                addText = itemView.findViewById(R.id.info_add_txt);
                clearIcon = itemView.findViewById(R.id.info_clear_icon);
                editIcon = itemView.findViewById(R.id.info_edit_icon);
                doneIcon = itemView.findViewById(R.id.info_done_icon);
                addPanel = itemView.findViewById(R.id.info_add_pnl);
                infoPanel = itemView.findViewById(R.id.PnlInfo);
                addCard = itemView.findViewById(R.id.info_add_card);
            }
        }

        /**
         * Returns VISIBLE only when the selected tab has a parameter with this name whose Value
         * parses as true, else GONE; finishEdit uses it to restore the icons.
         */
        public int visibilityFor(String action) {
            for (InfoDetailButtonParameter info : activity.getTabAt(activity.selectedTabIndex).parameter) {
                if (Objects.equals(info.Name, action) && Boolean.parseBoolean(info.Value)) {
                    return View.VISIBLE;
                }
            }
            return View.GONE;
        }

        public void startEdit(DetailItemHolder holder) {
            // Setting editing makes addRiskRow refuse new rows until this edit is confirmed or a
            // delete clears the flag.
            editing = true;
            holder.editField1.setVisibility(View.VISIBLE);
            holder.editField2.setVisibility(View.VISIBLE);
            holder.editField3.setVisibility(View.VISIBLE);

            // Set the existing text
            holder.editField1.setText(holder.value1.getText());
            holder.editField2.setText(holder.value2.getText());
            holder.editField3.setText(holder.value3.getText());

            holder.value1.setVisibility(View.GONE);
            holder.value2.setVisibility(View.GONE);
            holder.value3.setVisibility(View.GONE);
            holder.clearIcon.setVisibility(View.GONE);
            holder.editIcon.setVisibility(View.GONE);
            holder.doneIcon.setVisibility(View.VISIBLE);

            // Any scroll while the done icon is visible commits the edit with the empty check
            // skipped, so a row in edit mode is not left open when scrolled away; the listener
            // goes on the view current at this moment.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // After the commit the done icon is hidden, so later scroll events leave this
                    // row alone.
                    if (holder.doneIcon.getVisibility() == View.VISIBLE) {
                        editing = false;
                        skipEmptyCheck = true;
                        holder.doneIcon.callOnClick();
                    }
                }
            });
        }

        /**
         * Writes the edited text both to the row's views and to its Field controls; the controls
         * are what onDismiss reports. The first edit field maps to Code, the second to Name and
         * the third to Description, matching the labels set in onBindViewHolder.
         */
        public void finishEdit(DetailItemHolder holder, Field Name, Field Code, Field Description) {
            holder.editField1.setVisibility(View.GONE);
            holder.editField2.setVisibility(View.GONE);
            holder.editField3.setVisibility(View.GONE);

            // Persist edited values back when finishing
            holder.value1.setText(holder.editField1.getText());
            holder.value2.setText(holder.editField2.getText());
            holder.value3.setText(holder.editField3.getText());

            holder.value1.setVisibility(View.VISIBLE);
            holder.value2.setVisibility(View.VISIBLE);
            holder.value3.setVisibility(View.VISIBLE);
            holder.doneIcon.setVisibility(View.GONE);
            // The icons come back from the tab's parameters, not from how they looked before the
            // edit.
            holder.clearIcon.setVisibility(visibilityFor("Delete"));
            holder.editIcon.setVisibility(visibilityFor("Edit"));

            Name.control.value = holder.editField2.getText().toString();
            Code.control.value = holder.editField1.getText().toString();
            Description.control.value = holder.editField3.getText().toString();
        }
    }

    /**
     * Rebuilds the visible list from every template plus the given rows, then swaps in a new view
     * through refreshList.
     */
    private void rebuildList(List<List<Field>> items, boolean save) {
        List<List<Field>> allItems = new ArrayList<>();

        for (List<Field> itemList : tmpAreasData) {
            List<Field> clonedList = new ArrayList<>();
            for (Field field : itemList) {
                // Each template field passes through toCopy, so edits made to the rebuilt rows are
                // not written into the lists in tmpAreasData.
                clonedList.add(field.toCopy());
            }
            allItems.add(clonedList);
        }

        // Names the one code type whose templates are kept when some live rows exist; it stays "0"
        // unless type-0 rows are live.
        String urun = "0";

        // In the callers this branch is reached with exactly one code type live; example: only
        // type-1 rows live gives urun "0", so type-0 templates are kept, type-1 templates dropped,
        // and the live rows added after them.
        if (!filterByCodeType("0", items).isEmpty() || !filterByCodeType("1", items).isEmpty()) {
            if (!filterByCodeType("0", items).isEmpty()) {
                urun = "1";
            }

            List<List<Field>> toRemove = new ArrayList<>();
            for (List<Field> fl : allItems) {
                Field CodeTypeField = AppHelper.getInstance(activity).findField(fl, "CodeType");
                // Templates without a CodeType field are never removed.
                if (CodeTypeField != null && !CodeTypeField.control.value.equals(urun)) {
                    toRemove.add(fl);
                }
            }
            allItems.removeAll(toRemove);
            allItems.addAll(items);
        } else
            // rows of neither code type are kept too, when the popup opens and when the last live
            // row is deleted, whose soft-deleted row must still be reported on dismiss; the rows
            // above are already in, so adding them again would show and report every measure twice
            allItems.addAll(items);

        // Sorts by the first field's sectionText in descending order; List.sort is stable, so rows
        // keep their order inside a section.
        allItems.sort(Comparator.comparing(
                RiskDetailPopup::sectionOf,
                Comparator.reverseOrder()
        ));
        refreshList(allItems);
    }

    private static String sectionOf(List<Field> list) {
        // The sort key comes from the first field, while section headers read the fourth.
        return list.get(0).sectionText;
    }

    /**
     * Stops a second empty-field warning from opening while one is already shown.
     */
    private boolean warningShown = false;
    /**
     * One-shot flag set by the scroll listener so the next confirm commits even with an empty
     * Code.
     */
    private boolean skipEmptyCheck = false;
    /**
     * True while a row is in edit mode; addRiskRow shows a warning instead of adding a row.
     */
    private boolean editing = false;
    /**
     * Set by onBindViewHolder when the tab allows Add; nothing shown here sets it back to false.
     */
    private boolean canAdd = false;
    private long pendingId = 0;

    /**
     * Belirtilen field boşsa uyarı dialog’u göster.
     */
    private void checkFieldNotEmpty(TextView textField, String headerName) {
        // Warns only when the field is really empty and no warning from here is open yet.
        if (!warningShown && textField.getText().toString().isEmpty()) {
            RequestBuilderFactory.getInstance(activity)
                    .createByCodes(activity.getString(R.string.warning),
                            activity.getString(R.string.field_cannot_be_empty, headerName), AlertType.WARNING, false, false, true)
                    .setPositiveButton(getString(R.string.tamam), this::onWarningOk)
                    .show();
            warningShown = true;
        }
    }

    private void onWarningOk(CustomAlertDialog dialog) {
        // Clearing the flag lets the next empty confirm warn again.
        warningShown = false;
        dialog.dismiss();
    }

    private void showIncompleteWarning() {
        // Shown when adding a row is attempted while another row is still being edited.
        RequestBuilderFactory.getInstance(activity)
                .createByCodes(activity.getString(R.string.warning),
                        activity.getString(R.string.risk_detail_add_new_edit_incomplete_warning), AlertType.WARNING, false, false, true)
                .setPositiveButton(getString(R.string.tamam), Dialog::dismiss)
                .show();
    }

    private boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Every back-key event is consumed, so the dialog's own back handling never closes it; the
        // sheet closes only when all rows pass the check.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (allRowsComplete(adapter.items))
                dismiss();

            return true;
        }
        return false;
    }

    private void onCloseClicked(View v) {
        // The close icon uses the same completeness check as the back key before dismissing.
        if (allRowsComplete(adapter.items))
            dismiss();
    }

    /**
     * A row is incomplete when it is linked, with a non-null MaintenanceRiskId, but has a null or
     * empty Code; the first such row shows one warning and stops the check. Template rows, with a
     * null id, are skipped since onDismiss removes them anyway.
     */
    private boolean allRowsComplete(List<List<Field>> items) {
        for (List<Field> item : items) {
            Field codeField = AppHelper.getInstance(activity).findField(item, "Code");
            Field mriField = AppHelper.getInstance(activity).findField(item, "MaintenanceRiskId");
            if (mriField.control.value != null && (codeField.control.value == null || codeField.control.value.isEmpty())) {
                RequestBuilderFactory.getInstance(activity)
                        .createByCodes(activity.getString(R.string.warning),
                                activity.getString(R.string.risk_detail_incomplete_on_close_warning), AlertType.WARNING, false, false, true)
                        .setPositiveButton(getString(R.string.tamam), Dialog::dismiss)
                        .show();
                return false;
            }
        }
        return true;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void refreshList(List<List<Field>> items) {
        // The old view is removed and a fresh one added to the same parent, so the previous
        // adapter, decoration and scroll listeners go with it.
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);

        recyclerView = new UltimateRecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // The adapter gets its own copy of the rows, so later removals on it leave the caller's
        // list unchanged.
        adapter = new DetailAdapter(new ArrayList<>(items));
        recyclerView.setAdapter(adapter);
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.hideEmptyView();
        parent.addView(recyclerView);

        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public void addRiskRow(String CodeType, Integer position, List<List<Field>> items) {
        // While a row is being edited a new row is refused and a warning shown instead.
        if (!editing) {
            List<List<Field>> addItem = new ArrayList<>();
            List<List<Field>> all = new ArrayList<>();

            // Collects every template of the requested code type, passing each field through
            // toCopy.
            for (List<Field> itemList : tmpAreasData) {
                Field CodeTypeField = AppHelper.getInstance(activity).findField(itemList, "CodeType");

                if (CodeTypeField != null && CodeTypeField.control.value.equals(CodeType)) {
                    List<Field> clonedList = new ArrayList<>();
                    for (Field field : itemList) {
                        clonedList.add(field.toCopy());
                    }
                    addItem.add(clonedList);
                }
            }

            Field MaintenanceRiskId = AppHelper.getInstance(activity).findField(addItem.get(0), "MaintenanceRiskId");
            Field WorkOrderRiskId = AppHelper.getInstance(activity).findField(addItem.get(0), "WorkOrderRiskId");
            // Only the first matching template gets the risk id; that makes it a linked row that
            // survives onDismiss, while any further templates stay unlinked and are dropped there.
            MaintenanceRiskId.control.value = riskId;
            WorkOrderRiskId.control.value = riskId;

            List<List<Field>> toRemove = new ArrayList<>();
            // Linked rows always stay; unlinked rows of the same section as the new row are the
            // placeholders it replaces. Example: rows A-live and B-placeholder, add pressed at
            // position 1: the placeholder goes, and the new B row is inserted at 1 in its place.
            for (List<Field> fl : items) {
                Field KeyIdField = AppHelper.getInstance(activity).findField(fl, "MaintenanceRiskId");
                if (KeyIdField != null && KeyIdField.control.value != null) {
                    continue;
                }

                if (addItem.get(0).get(3).sectionText.equals(fl.get(3).sectionText)) {
                    toRemove.add(fl);
                }
            }

            // This changes the current adapter's list in place before a new adapter is built from
            // a copy of it.
            items.removeAll(toRemove);

            all.addAll(new ArrayList<>(items));
            all.addAll(position, addItem);
            adapter = new DetailAdapter(new ArrayList<>(all));
            // Only the adapter is swapped here; the RecyclerView stays the same view.
            recyclerView.setAdapter(adapter);

            // 1) Detach the old decoration, if present
            recyclerView.removeItemDecoration(headerDecoration);

            // 2) Create a new decoration instance and attach it
            headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
            recyclerView.addItemDecoration(headerDecoration);

            recyclerView.hideEmptyView();
            adapter.notifyDataSetChanged();
            // Scrolls the new row into view, then posts the edit start so it runs after the layout
            // pass has created the row's holder.
            recyclerView.scrollVerticallyToPosition(position);

            recyclerView.post(() -> startEditAt(position));
        } else {
            showIncompleteWarning();
        }
    }

    /**
     * Burada XML’deki RecyclerView’i bul ve data ile set et.
     */
    private void bindRecycler(View rootView) {
        // Takes the RecyclerView from the inflated layout; rebuildList may replace it a few lines
        // below.
        recyclerView = rootView.findViewById(R.id.popupDetailRV);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // When both code types have live rows the given rows are shown as they are; otherwise
        // rebuildList adds templates so the missing type gets an add button.
        if (!filterByCodeType("0", areasData).isEmpty() && !filterByCodeType("1", areasData).isEmpty()) {
            adapter = new DetailAdapter(new ArrayList<>(areasData));
        } else {
            rebuildList(areasData, true);
        }

        // rebuildList swaps the recyclerView field for a new view through refreshList, which gives
        // it a decoration. Setting the adapter and the decoration must come after it, so they land
        // on the view that is actually shown, with one decoration.
        recyclerView.setAdapter(adapter);
        recyclerView.removeItemDecoration(headerDecoration);
        headerDecoration = new StickyRecyclerHeadersDecoration(adapter);
        recyclerView.addItemDecoration(headerDecoration);
        recyclerView.hideEmptyView();
    }

    private List<List<Field>> findUnlinkedRows() {
        // Collects rows whose MaintenanceRiskId value is null, meaning templates that were never
        // turned into a linked row by addRiskRow.
        List<List<Field>> unlinkedRiskReasons = new ArrayList<>();

        for (List<Field> item : adapter.items) {
            Field MaintenanceRiskId = AppHelper.getInstance(activity).findField(item, "MaintenanceRiskId");
            if (MaintenanceRiskId.control.value == null) {
                unlinkedRiskReasons.add(item);
            }
        }

        return unlinkedRiskReasons;
    }
}
