/*
 * Binds a selectable list's search row, taking the row's first field as the search field. The box
 * is filled from the field's value, or from the list's current search text when the value is
 * empty. A search from the keyboard or the clear button trims the text, stores it in the field,
 * and posts the field on the EventBus, so listeners read the query from control.value.
 */
package binder;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.beam.R;
import com.solrabex.zenratro.events.SearchBoxEvent;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Binds the search row of a selectable list (the row's first field). The box shows the field's
 * value, or the list's current search text when the value is empty. The keyboard's search action
 * and the clear button write the text to control.value and post SearchBoxEvent.
 */
public class SearchBoxBinder extends DataBinder<SearchBoxBinder.SearchBoxViewHolder> {

    private final List<List<Field>> rows;
    /**
     * Used only when the field's own value is null or empty.
     */
    private final String searchText;

    public SearchBoxBinder(UltimateDifferentViewTypeAdapter adapter, List<List<Field>> rows, String searchText) {
        super(adapter);
        this.rows = rows;
        this.searchText = searchText;
    }

    @Override
    public void bindViewHolder(SearchBoxViewHolder holder, int position) {
        // Stops the RecyclerView from moving this holder to another position.
        holder.setIsRecyclable(false);
        // Uses the holder's adapter position rather than the position argument to pick the row.
        final Field field = rows.get(holder.getAdapterPosition()).get(0);

        // The header shows the placeholder and is hidden when the placeholder is empty or missing.
        String placeholder = field.control.attribute != null ? field.control.attribute.placeholder : null;
        holder.header.setText(placeholder);
        holder.header.setVisibility(TextUtils.isEmpty(placeholder) ? View.GONE : View.VISIBLE);

        // For example, a value of "" with a searchText of "abc" shows "abc", while a value of "x"
        // shows "x".
        holder.editText.setText(!TextUtils.isEmpty(field.control.value) ? field.control.value : searchText);
        holder.editText.setSingleLine(true);
        holder.editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Sets the starting state. The watcher below keeps the clear button in step as the user
        // types.
        holder.clearButton.setVisibility(holder.editText.length() > 0 ? View.VISIBLE : View.GONE);

        holder.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                holder.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });
        holder.editText.setOnEditorActionListener((view, actionId, event) -> {
            // Soft-keyboard actions usually come with a null event, so only a hardware key sets
            // enter.
            boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                // The hardware Enter key sends a down and an up event; only the down searches.
                if (!enter || event.getAction() == KeyEvent.ACTION_DOWN) {
                    search(field, view.getText().toString());
                }
                // Consumes both the down and the up event of Enter, so neither reaches the default
                // handling.
                return true;
            }
            // Any other action is left to the default handling.
            return false;
        });
        // Clearing the box also runs a search with an empty query.
        holder.clearButton.setOnClickListener(view -> {
            holder.editText.setText("");
            search(field, "");
        });
    }

    private static void search(Field field, String text) {
        // For example, "  abc " is stored as "abc", while the box keeps the untrimmed text.
        field.control.value = text.trim();
        EventBus.getDefault().post(new SearchBoxEvent(field));
    }

    @Override
    public SearchBoxViewHolder newViewHolder(ViewGroup parent) {
        // The form text box row: header, editable text and a clear button (its other buttons stay hidden).
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.form_template_1_text_box, parent, false);
        return new SearchBoxViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // This binder supplies a single row to the adapter.
        return 1;
    }

    static class SearchBoxViewHolder extends UltimateRecyclerviewViewHolder {
        TextView header;
        EditText editText;
        ImageView clearButton;

        public SearchBoxViewHolder(View view) {
            super(view);
            header = view.findViewById(R.id.TxtHeader);
            editText = view.findViewById(R.id.TxtEditable);
            clearButton = view.findViewById(R.id.ImgSpinnerClear);
        }
    }
}
