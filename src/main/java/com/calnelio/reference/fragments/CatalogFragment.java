/*
 * Shows one catalog category as a list of its child categories followed by its items, and builds a
 * side menu of sort and filter controls for that list. The category is resolved from an id or an
 * alias, loaded into the application's category map and item cache when needed, and turned into a
 * CategoryModel, child models and an item array. On every change to sort or filter, updateFilter
 * sorts the raw items, filters them through FilteringState and pushes the result into
 * CatalogAdapter. The saved-state bundle keeps the loaded data, sort choice, filter state and
 * scroll position across recreation, and two static fields carry the last chosen sort over to the
 * next category opened.
 */
package com.calnelio.reference.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnelio.framework.executing.ExecutingException;
import com.calnelio.framework.shop.data.Filtering;
import com.calnelio.framework.shop.data.FilteringFlag;
import com.calnelio.framework.shop.data.FilteringRange;
import com.calnelio.framework.shop.data.FilteringSingle;
import com.calnelio.framework.shop.data.ShopCategory;
import com.calnelio.framework.shop.data.ShopItem;
import com.calnelio.framework.shop.data.Sorting;
import com.calnelio.reference.BasicLoadableFragment;
import com.calnelio.reference.CatalogAdapter;
import com.calnelio.reference.FilteringController;
import com.calnelio.reference.FilteringState;
import com.calnelio.reference.MainDashboardActivity;
import com.calnelio.reference.R;
import com.calnelio.reference.RangeSeekBar;
import com.calnelio.reference.ReferenceApplication;
import com.calnelio.reference.SortingController;
import com.calnelio.reference.viewmodel.CategoryModel;
import com.calnelio.reference.viewmodel.ListCategoryModel;

import java.io.Serializable;
import java.util.ArrayList;

public class CatalogFragment extends BasicLoadableFragment {
    /**
     * Static, so the last chosen sort id and direction are shared by every instance in the process
     * and are not put in the bundle; buildSortings reuses them when a newly opened category offers
     * a sorting with the same id and direction.
     */
    private static String lastSortingId = null;
    private static boolean lastSortingAscending = false;

    /**
     * Created in onCreateView and filled only by updateFilter, so it holds the filtered and sorted
     * view of the data, never the raw item array.
     */
    private CatalogAdapter adapter;
    protected String categoryId;
    protected String aliasId;


    protected CategoryModel categoryModel;
    protected ListCategoryModel[] childCategories;
    /**
     * Starts empty rather than null so the length checks in needLoading and loadInBackground read
     * zero items as "not loaded yet".
     */
    protected ShopItem[] categoryItems = new ShopItem[0];

    /**
     * Holds two entries per sorting of the category, ascending then descending, in the order the
     * category lists them; its index matches the spinner position.
     */
    private SortingDescriptor[] sortingDescriptors;
    private SortingDescriptor selectedSorting;
    /**
     * Created lazily in updateFilter from the category's filterings and then saved in the bundle,
     * so user filter choices survive recreation while the category stays the same.
     */
    private FilteringState filteringState;

    private ListView catalogItemsList;
    private Context mContext;

    /**
     * Result of the last sort and filter pass; its size is what the filter menu title reports
     * through the adapter count.
     */
    private ShopItem[] filteredCategoryItems = new ShopItem[0];
    /**
     * Set by getRightMenu and null until then, so every method that updates the menu checks it
     * first.
     */
    private View rightMenu;

    /**
     * -1 means no scroll position has been captured yet, which tells onStart not to restore one;
     * onPause sets it together with top.
     */
    private int index = -1;
    private int top = 0;

    @Override
    protected String getTitle() {
        return "Каталог";
    }

    public void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryId() {
        return categoryId;
    }

    @Override
    protected View getContentView() {
        return getView().findViewById(R.id.catalogItems);
    }

    @Override
    protected View getProgressView() {
        return getView().findViewById(R.id.progress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured here because onCreate runs before onCreateView, which uses it to build the
        // adapter.
        mContext = getActivity();

        // restore state
        if (savedInstanceState != null) {
            categoryId = savedInstanceState.getString("categoryId");
            aliasId = savedInstanceState.getString("aliasId");
            categoryModel = (CategoryModel) savedInstanceState.getSerializable("categoryModel");

            Object[] array = (Object[]) savedInstanceState.get("childCategories");
            if (array != null) {
                childCategories = new ListCategoryModel[array.length];
                for (int i = 0; i < array.length; i++) {
                    childCategories[i] = (ListCategoryModel) array[i];
                }
            }

            array = (Object[]) savedInstanceState.get("categoryItems");
            if (array != null) {
                categoryItems = new ShopItem[array.length];
                for (int i = 0; i < array.length; i++) {
                    categoryItems[i] = (ShopItem) array[i];
                }
            }

            array = (Object[]) savedInstanceState.get("sortingDescriptors");
            if (array != null) {
                sortingDescriptors = new SortingDescriptor[array.length];
                for (int i = 0; i < array.length; i++) {
                    sortingDescriptors[i] = (SortingDescriptor) array[i];
                }
            } else {
                // An absent entry falls back to an empty array, so later length checks in
                // updateFilterView and buildSortings run without a null check.
                sortingDescriptors = new SortingDescriptor[0];
            }

            selectedSorting = (SortingDescriptor) savedInstanceState.getSerializable("selectedSorting");
            filteringState = (FilteringState) savedInstanceState.getSerializable("filteringState");

            index = savedInstanceState.getInt("index");
            top = savedInstanceState.getInt("top");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The two scroll values stored here come from onPause, which runs before this, so the
        // saved position is the one last seen on screen.
        outState.putString("categoryId", categoryId);
        outState.putString("aliasId", aliasId);

        outState.putSerializable("categoryModel", categoryModel);
        outState.putSerializable("childCategories", childCategories);
        outState.putSerializable("categoryItems", categoryItems);

        outState.putInt("index", index);
        outState.putInt("top", top);

        outState.putSerializable("sortingDescriptors", sortingDescriptors);
        outState.putSerializable("selectedSorting", selectedSorting);

        outState.putSerializable("filteringState", filteringState);
    }

    /**
     * A null category clears the model and leaves an empty child array, so the adapter still gets
     * a valid, empty category list; otherwise each child of the category is wrapped in a
     * ListCategoryModel in the same order.
     */
    protected void applyCategory(ShopCategory category) {
        if (category == null) {
            categoryModel = null;
            childCategories = new ListCategoryModel[] {};
        } else {
            categoryModel = new CategoryModel(category);
            childCategories = new ListCategoryModel[category.childs.size()];

            for (int i = 0; i < childCategories.length; i++) {
                childCategories[i] = new ListCategoryModel(category.childs.get(i));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs before the adapter is attached so the category, children and cached items are
        // refreshed from the application before the list is drawn again.
        resumeData();

        catalogItemsList.setAdapter(adapter);

        // The header row counts as position 0, and both getFirstVisiblePosition in onPause and
        // setSelectionFromTop here use that same numbering, so the restored offset lines up.
        if (index != -1) {
            catalogItemsList.setSelectionFromTop(index, top);
        }
    }

    /**
     * With an id, reapplies the category from the application's map and takes the cached items
     * only when the cache has some, so items already in memory are not cleared by a cache miss.
     * Without an id only the alias is known, so category and items are cleared until loading
     * resolves the alias.
     */
    protected void resumeData() {
        if (categoryId != null) {
            ReferenceApplication app = (ReferenceApplication) getActivity().getApplication();

            applyCategory(app.getCategories().get(categoryId));
            ShopItem[] cached = app.getShopCache().fetchCategoryItems(categoryId);
            if (cached != null)
                categoryItems = cached;

            // Reports a view event to the dashboard activity with either the category id or the
            // alias, depending on which one identifies this screen.
            getDashboardActivity().onEvent("view_category", "categoryId", categoryId);

        } else {
            applyCategory(null);
            categoryItems = new ShopItem[]{};

            getDashboardActivity().onEvent("view_category", "aliasId", aliasId);
        }
    }


    @Override
    protected boolean needLoading() {
        // Without an id only an alias is known, and only loadInBackground can resolve it, so
        // loading is always needed.
        if (categoryId == null)
            return true;

        ReferenceApplication app = (ReferenceApplication) getActivity().getApplication();
        if (!app.getCategories().containsKey(categoryId))
            return true;

        // Has side effects: the model, children and sort descriptors are set up here even when the
        // method then returns false.
        applyCategory(app.getCategories().get(categoryId));
        buildSortings();

        // Loading is needed when items are expected but none are held, or more subcategories are
        // expected but no children are known; for example a category with the first extra unset
        // (true by default) and zero cached items returns true.
        return (categoryModel.getExtraBoolean("multishop_load_category_items", true) && categoryItems.length == 0) ||
                (categoryModel.getExtraBoolean("multishop_has_more_subcategories") && childCategories.length == 0);
    }

    @Override
    protected void loadInBackground() throws ExecutingException {
        ReferenceApplication app = (ReferenceApplication) getActivity().getApplication();

        // The alias overrides any id already set, so a fragment opened by alias always gets the id
        // the executor returns.
        if (aliasId != null) {
            categoryId = app.getExecutor().getCategoryIdByAlias(aliasId);
        }

        // Prefers the category already in the application's map and only asks the application to
        // load it when the map lacks that id.
        if (app.getCategories().containsKey(categoryId)) {
            applyCategory(app.getCategories().get(categoryId));
        } else {
            ShopCategory category = app.loadCategory(categoryId);
            applyCategory(category);
        }

        // Child categories are fetched separately when the extra says more exist and none came
        // with the category; the category is then read back from the map so the new children are
        // picked up.
        if (categoryModel.getExtraBoolean("multishop_has_more_subcategories") && childCategories.length == 0) {
            app.loadCategories(app.getCategories().get(categoryId));
            applyCategory(app.getCategories().get(categoryId));
        }

        // The server fetch uses the model's id, which is the id resolved above, and only runs when
        // items are wanted and none are held yet.
        if (categoryModel.getExtraBoolean("multishop_load_category_items", true) && categoryItems.length == 0)
            categoryItems = app.getShopCache().fetchItemsFromServer(categoryModel.getId());

        // Sorting is built last so the descriptors match the final category model.
        buildSortings();
    }

    @Override
    protected void afterLoaded() {
        bindData();
    }

    @Override
    protected void alreadyLoaded() {
        // Re-reads the category from the application's map and rebuilds sortings before binding,
        // since this path skips loadInBackground.
        ReferenceApplication app = (ReferenceApplication) getActivity().getApplication();

        applyCategory(app.getCategories().get(categoryId));
        buildSortings();

        bindData();
    }

    @Override
    protected void doesntNeedLoading() {
        bindData();
    }


    /**
     * Rebuilt from scratch on every call, so descriptors always reflect the current categoryModel;
     * a null model gives an empty array.
     */
    protected void buildSortings() {
        ArrayList<SortingDescriptor> list = new ArrayList<>();

        if (categoryModel != null) {
            for (Sorting s : categoryModel.getSortings()) {
                // Ascending is added before descending for each sorting, so index 0 is the
                // ascending form of the category's first sorting.
                list.add(new SortingDescriptor(s, true));
                list.add(new SortingDescriptor(s, false));
            }
        }

        sortingDescriptors = list.toArray(new SortingDescriptor[]{});

        // Only fills in a choice when none is selected yet and a previous choice exists; with no
        // earlier choice, selectedSorting stays null and items are shown in their original order.
        if (sortingDescriptors.length != 0 && selectedSorting == null && lastSortingId != null) {
            boolean founded = false;
            for (int i = 0; i < sortingDescriptors.length; i++) {
                if (sortingDescriptors[i].getSorting().getId().equals(lastSortingId) &&
                        sortingDescriptors[i].isAscending() == lastSortingAscending) {
                    founded = true;
                    selectedSorting = sortingDescriptors[i];
                    break;
                }
            }

            // When the last sort is not offered here, the first descriptor is chosen and written
            // back to the static fields, so it becomes the remembered choice for the next
            // category.
            if (!founded) {
                selectedSorting = sortingDescriptors[0];
                lastSortingId = selectedSorting.getSorting().getId();
                lastSortingAscending = selectedSorting.isAscending();
            }
        }
    }

    private void updateFilter() {
        ShopItem[] sortedItems;

        // Sorting runs before filtering, and the raw categoryItems array is passed in, so each
        // pass starts from the unsorted data.
        if (selectedSorting != null) {
            sortedItems = new SortingController().applySort(categoryItems, selectedSorting.getSorting().getType(),
                    selectedSorting.getSorting().getId(), selectedSorting.isAscending);
        } else {
            sortedItems = categoryItems;
        }

        // Needs categoryModel set, because a new state is built from its filterings; after that
        // the same state object is reused and mutated by the filter controls.
        if (filteringState == null)
            filteringState = new FilteringState(categoryModel.getFilterings());

        filteredCategoryItems = new FilteringController().applyFilter(sortedItems, filteringState);
        // Child categories are passed unfiltered; only items go through sort and filter.
        adapter.setData(childCategories, filteredCategoryItems);

        if (rightMenu != null) {
            TextView fTitle = (TextView) rightMenu.findViewById(R.id.filters_title);
            // The count comes from the adapter, so it includes the child category rows as well as
            // the filtered items.
            fTitle.setText("Найдено " + adapter.getCount() + " шт.");
        }
    }

    private void bindData() {
        updateFilter();

        // The activity title is updated for every category except the one with id "0".
        if (!categoryModel.getId().equals("0")) {
            MainDashboardActivity activity = (MainDashboardActivity) getActivity();
            activity.updateTitle(categoryModel.getTitle());
        }

        updateFilterView();
    }

    private void updateFilterView() {
        if (rightMenu != null) {
            // With no sortings and no filterings the whole menu, its dashboard slot and the
            // sorting icon are hidden; otherwise all three are shown.
            if (sortingDescriptors.length <= 0 && categoryModel.getFilterings().length <= 0) {
                rightMenu.setVisibility(View.GONE);
                getDashboardActivity().disableRightMenu();
                getView().findViewById(R.id.sortingsGragIcon).setVisibility(View.GONE);
            } else {
                getDashboardActivity().enableRightMenu();
                rightMenu.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.sortingsGragIcon).setVisibility(View.VISIBLE);

                // The sorting header and spinner are shown only when at least one descriptor
                // exists.
                if (sortingDescriptors.length == 0) {
                    rightMenu.findViewById(R.id.sortingTitle).setVisibility(View.GONE);
                    rightMenu.findViewById(R.id.sortingSpinner).setVisibility(View.GONE);
                } else {
                    ((CheckBox) rightMenu.findViewById(R.id.sortingTitle)).setChecked(true);

                    rightMenu.findViewById(R.id.sortingTitle).setVisibility(View.VISIBLE);
                    rightMenu.findViewById(R.id.sortingSpinner).setVisibility(View.VISIBLE);
                }

                ((CheckBox) rightMenu.findViewById(R.id.sortingTitle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The sorting header checkbox only shows or hides the spinner; it does not
                        // change the selected sort.
                        if (isChecked) {
                            rightMenu.findViewById(R.id.sortingSpinner).setVisibility(View.VISIBLE);
                        } else {
                            rightMenu.findViewById(R.id.sortingSpinner).setVisibility(View.GONE);
                        }
                    }
                });

                // The adapter shows each descriptor through its toString label.
                ArrayAdapter<SortingDescriptor> sortingAdapter = new ArrayAdapter<SortingDescriptor>(getActivity(), R.layout.simple_spinner_dropdown_item, sortingDescriptors);
                sortingAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);

                Spinner sortingsSpinner = (Spinner) rightMenu.findViewById(R.id.sortingSpinner);
                sortingsSpinner.setAdapter(sortingAdapter);

                // Finds the spinner position by sorting id and direction rather than by identity,
                // because a restored or rebuilt descriptor is a different object from the one in
                // the array.
                if (selectedSorting != null) {
                    for (int i = 0; i < sortingDescriptors.length; i++) {
                        if (sortingDescriptors[i].getSorting().getId().equals(selectedSorting.getSorting().getId()) && sortingDescriptors[i].isAscending() == selectedSorting.isAscending()) {
                            sortingsSpinner.setSelection(i);
                            break;
                        }
                    }
                }

                sortingsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, android.view.View view, int position, long id) {
                        // A user choice updates both the instance selection and the static memory,
                        // so the next category opened starts from this sort.
                        selectedSorting = (SortingDescriptor) parent.getItemAtPosition(position);
                        lastSortingId = selectedSorting.getSorting().getId();
                        lastSortingAscending = selectedSorting.isAscending();
                        getDashboardActivity().onEvent("apply_sort", "sorting_id", lastSortingId, "ascending", "" + lastSortingAscending);

                        updateFilter();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                        // With nothing selected, updateFilter falls back to the unsorted item
                        // order.
                        selectedSorting = null;
                        updateFilter();
                    }
                });


                LinearLayout filterLayout = (LinearLayout) rightMenu.findViewById(R.id.filtersContent);
                // This method can run more than once (from bindData and from getRightMenu), so old
                // filter rows are removed before new ones are added.
                filterLayout.removeAllViews();

                for (final Filtering fil : categoryModel.getFilterings()) {
                    View item = null;
                    if (fil.getType() == Filtering.Type.SINGLE) {
                        final FilteringSingle filSingle = (FilteringSingle) fil;
                        // State for each filter is looked up by filter id in the shared
                        // FilteringState, so the controls below edit the same objects updateFilter
                        // reads.
                        final FilteringState.SingleFilteringState singleFilteringState = (FilteringState.SingleFilteringState) filteringState.getFilteringStates().get(filSingle.getId());

                        final String key = filSingle.getId();
                        item = View.inflate(getActivity(), R.layout.item_single_filter, null);
                        item.findViewById(R.id.filter_checkbox_divider).setVisibility(View.VISIBLE);

                        CheckBox valCheckBox = (CheckBox) item.findViewById(R.id.value);
                        valCheckBox.setText(filSingle.getTitle());
                        // The checkbox starts from the stored state, so a restored FilteringState
                        // shows the same ticks as before recreation.
                        valCheckBox.setChecked(singleFilteringState.isChecked());

                        valCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // The filter id is used as the key, then the list is refiltered at
                                // once.
                                singleFilteringState.setKey(key, isChecked);
                                getDashboardActivity().onEvent("filter_check", "key", key, "checked", "" + isChecked);
                                updateFilter();
                            }
                        });
                    } else if (fil.getType() == Filtering.Type.RANGE) {

                        item = View.inflate(getActivity(), R.layout.group_filter, null);

                        final CheckBox filteringTitle = ((CheckBox) item.findViewById(R.id.title));
                        filteringTitle.setText(fil.getTitle());
                        final LinearLayout groupContainer = (LinearLayout) item.findViewById(R.id.group_content);

                        filteringTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clicking the group title toggles the group's content between
                                // shown and hidden.
                                if (groupContainer.getVisibility() == View.GONE) {
                                    groupContainer.setVisibility(View.VISIBLE);
                                } else {
                                    groupContainer.setVisibility(View.GONE);
                                }
                            }
                        });

                        // A filtering marked collapsed starts hidden and unchecked; later checks
                        // for a custom range or set flags can still expand it.
                        if (fil.isCollapsed()) {
                            groupContainer.setVisibility(View.GONE);
                            filteringTitle.setChecked(false);
                        } else {
                            groupContainer.setVisibility(View.VISIBLE);
                            filteringTitle.setChecked(true);
                        }

                        final FilteringRange filtR = (FilteringRange) fil;

                        final FilteringState.RangeFilteringState rangeFilteringState = (FilteringState.RangeFilteringState) filteringState.getFilteringStates().get(filtR.getId());

                        // An inactive range state is reset to the full bounds of the filter, so a
                        // new state covers every item until the user narrows it.
                        if (!rangeFilteringState.isFilterActive() ) {
                            rangeFilteringState.setTitle(filtR.getTitle());
                            rangeFilteringState.setKey(filtR.getId());
                            rangeFilteringState.setCurrentMaxValue(filtR.getMaxValue());
                            rangeFilteringState.setCurrentMinValue(filtR.getMinValue());
                        }

                        // A range that differs from the filter's bounds keeps its group expanded,
                        // so the user can see that a narrowed range is in effect.
                        if (rangeFilteringState.isCustomValue(filtR.getMinValue(), filtR.getMaxValue())) {
                            groupContainer.setVisibility(View.VISIBLE);
                            filteringTitle.setChecked(true);
                        }

                        final LinearLayout mobiumSeekBar = (LinearLayout) View.inflate(getActivity(), R.layout.mobium_seek_bar, null);
                        final EditText startValueEditor = (EditText) mobiumSeekBar.findViewById(R.id.startValue);
                        final EditText endValueEditor = (EditText) mobiumSeekBar.findViewById(R.id.endValue);

                        // The step is used only to round the values shown in the two text fields,
                        // not the values stored in the state.
                        final double step = filtR.getStepValue();

                        startValueEditor.setText(trimZero(rangeFilteringState.getCurrentMinValue(), step));
                        endValueEditor.setText(trimZero(rangeFilteringState.getCurrentMaxValue(), step));

                        // The bar spans the filter's full bounds, and its handles start at the
                        // stored current range.
                        final RangeSeekBar<Double> seekBar = new RangeSeekBar<Double>(filtR.getMinValue(), filtR.getMaxValue(), getDashboardActivity());
                        seekBar.setSelectedMinValue(rangeFilteringState.getCurrentMinValue());
                        seekBar.setSelectedMaxValue(rangeFilteringState.getCurrentMaxValue());
                        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {
                            @Override
                            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Double minValue, Double maxValue) {
                                // Dragging updates the state first, then the text fields, then
                                // refilters.
                                rangeFilteringState.setCurrentMaxValue(maxValue);
                                rangeFilteringState.setCurrentMinValue(minValue);
                                startValueEditor.setText(trimZero(minValue, step));
                                endValueEditor.setText(trimZero(maxValue, step));
                                getDashboardActivity().onEvent("filter_check", "key", filtR.getTitle(), minValue.toString(), maxValue.toString());
                                updateFilter();
                            }
                        });

                        // Each text field is read back when the user finishes editing, when focus
                        // changes, and on touch, so the state and bar follow whatever value the
                        // field holds at those moments.
                        startValueEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                onEditStartValue(textView, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                                return true;
                            }
                        });

                        startValueEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                onEditStartValue((TextView) view, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                            }
                        });

                        startValueEditor.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                onEditStartValue((TextView) view, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                                // Returning false lets the touch continue to the field, so it
                                // still gains focus and opens for editing.
                                return false;
                            }
                        });

                        endValueEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                                onEditEndValue(textView, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                                return true;
                            }
                        });

                        endValueEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean b) {
                                onEditEndValue((TextView) view, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                                updateFilter();
                            }
                        });

                        endValueEditor.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                onEditEndValue((TextView) view, endValueEditor, startValueEditor, step, rangeFilteringState, seekBar);
                                return false;
                            }
                        });

                        // A non-empty suffix is added to the group title in brackets.
                        if (filtR.getSuffix() != null && !filtR.getSuffix().equals("")) {
                            filteringTitle.setText(filtR.getTitle() + " (" + filtR.getSuffix() + ")");
                        }

                        mobiumSeekBar.addView(seekBar);
                        groupContainer.addView(mobiumSeekBar);

                    } else if (fil.getType() == Filtering.Type.FLAG) {

                        final FilteringFlag filFlag = (FilteringFlag) fil;
                        final FilteringState.FlagFilteringState flagFilteringState = (FilteringState.FlagFilteringState) filteringState.getFilteringStates().get(filFlag.getId());

                        item = View.inflate(getActivity(), R.layout.group_filter, null);
                        final CheckBox filteringTitle = ((CheckBox) item.findViewById(R.id.title));
                        filteringTitle.setText(fil.getTitle());

                        final LinearLayout groupContainer = (LinearLayout) item.findViewById(R.id.group_content);

                        filteringTitle.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (groupContainer.getVisibility() == View.GONE) {
                                    groupContainer.setVisibility(View.VISIBLE);
                                } else {
                                    groupContainer.setVisibility(View.GONE);
                                }
                            }
                        });

                        if (fil.isCollapsed()) {
                            groupContainer.setVisibility(View.GONE);
                            filteringTitle.setChecked(false);
                        } else {
                            groupContainer.setVisibility(View.VISIBLE);
                            filteringTitle.setChecked(true);
                        }

                        // Each key of a flag filter gets its own checkbox inside the group.
                        for (final String key : filFlag.getKeys()) {
                            final View subItem = View.inflate(getActivity(), R.layout.item_filter_check, null);
                            CheckBox valCheckBox = ((CheckBox) subItem.findViewById(R.id.value));
                            valCheckBox.setText(filFlag.getTitle(key));

                            // Any flag already set forces the group open and its title checked,
                            // even when the filtering is marked collapsed.
                            if (flagFilteringState.isFlagInstalled(key)) {
                                valCheckBox.setChecked(true);
                                groupContainer.setVisibility(View.VISIBLE);
                                filteringTitle.setChecked(true);
                            }

                            valCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    flagFilteringState.setFlag(key, isChecked);
                                    getDashboardActivity().onEvent("filter_check", "key", key, "checked", "" + isChecked);
                                    updateFilter();
                                }
                            });

                            // Sub-rows go into the group container; the group row itself is added
                            // below with the others.
                            groupContainer.addView(subItem);
                        }
                    } else {
                        // unknown filtering types are not shown
                        continue;
                    }

                    // Only SINGLE, RANGE and FLAG filters reach this point; any other type skipped
                    // the add through continue.
                    filterLayout.addView(item);
                }
            }
        }
    }

    private void onEditStartValue(TextView view, EditText endValueEditor, EditText startValueEditor, double step, FilteringState.RangeFilteringState rangeFilteringState, RangeSeekBar<Double> seekBar) {
        // Text that does not parse counts as 0 through doubleValueOf.
        Double currentStart = doubleValueOf(view.getText().toString());

        // A start above the end is clamped to the end and the field is rewritten; for example
        // start "80" with end "50" becomes 50, formatted with the step.
        if (currentStart >  doubleValueOf(endValueEditor.getText().toString())) {
            currentStart = doubleValueOf(endValueEditor.getText().toString());
            startValueEditor.setText(trimZero(currentStart, step));
        }

        // The state and the seek bar both get the clamped value before refiltering.
        rangeFilteringState.setCurrentMinValue(currentStart);
        seekBar.setSelectedMinValue(currentStart);
        updateFilter();
    }

    private void onEditEndValue(TextView view, EditText endValueEditor, EditText startValueEditor, double step, FilteringState.RangeFilteringState rangeFilteringState, RangeSeekBar<Double> seekBar) {
        // Mirrors onEditStartValue: an end below the start is raised to the start, so the stored
        // minimum never exceeds the stored maximum through these fields.
        Double currentEnd = doubleValueOf(view.getText().toString());

        if (currentEnd < doubleValueOf(startValueEditor.getText().toString())) {
            currentEnd = doubleValueOf(startValueEditor.getText().toString());
            endValueEditor.setText(trimZero(currentEnd, step));
        }

        rangeFilteringState.setCurrentMaxValue(currentEnd);
        seekBar.setSelectedMaxValue(currentEnd);
        updateFilter();
    }

    /**
     * Formats a value for the range text fields by rounding it down to a whole number of steps and
     * dropping a trailing ".0".
     */
    private String trimZero(double value, double step) {
        // The cast truncates toward zero before multiplying back, then round keeps five decimals
        // to hide floating error; for example value 12.7 and step 0.5 give 25.4, then 25, then
        // 12.5.
        String res = String.valueOf(round(((int) (value / step)) * step, 5));

        if (res.contains(".")) {
            // For value 100 with step 1, String.valueOf gives "100.0", which ends in "0", so the
            // loop cuts it to "100"; "12.5" ends in neither "0" nor "." and stays as it is.
            while ((res.length() > 1) && res.contains(".") && (res.endsWith("0") || res.endsWith("."))) {
                res = res.substring(0, res.length() - 2);
            }
        }
        return res;
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Captures the first visible row and its pixel offset so onStart can restore the
            // scroll position later.
            index = catalogItemsList.getFirstVisiblePosition();
            View v = catalogItemsList.getChildAt(0);
            // An empty list has no child 0, so the offset falls back to 0.
            top = (v == null) ? 0 : v.getTop();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_catalog, container, false);

        adapter = new CatalogAdapter(mContext);

        catalogItemsList = (ListView) res.findViewById(R.id.catalogItems);

        final TextView padding = new TextView(getActivity());
        // A 4 dp empty header, scaled by screen density, adds space above the first row.
        padding.setHeight((int)(4 * getActivity().getResources().getDisplayMetrics().density));
        // Added with isSelectable false so it takes no clicks; getItemAtPosition accounts for the
        // header when mapping positions to data.
        catalogItemsList.addHeaderView(padding, null, false);

        catalogItemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object o = parent.getItemAtPosition(position);

                // Rows holding a ListCategoryModel open that category; any other row is treated as
                // a ShopItem and opens that product.
                if (o instanceof ListCategoryModel) {
                    ((MainDashboardActivity) getActivity()).doOpenCategory(((ListCategoryModel) o).getId());
                } else {
                    ((MainDashboardActivity) getActivity()).doOpenProduct(((ShopItem) o).id);
                }
            }
        });

        return res;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean hasRightMenu() {
        return true;
    }

    @Override
    public View getRightMenu(Context context) {
        // A fresh menu view is inflated on every call, and the field is replaced, so later updates
        // go to the latest menu.
        rightMenu = View.inflate(context, R.layout.menu_filter, null);

        // Hidden until updateFilterView decides whether there is anything to show.
        rightMenu.setVisibility(View.GONE);

        // Before the data is prepared the menu stays hidden; bindData fills it in later, since it
        // ends with updateFilterView.
        if (isPrepared()) {
            updateFilterView();
        }

        return rightMenu;
    }

    @Override
    public boolean isHasSearch() {
        return true;
    }

    private static double round(double value, int places) {
        // Only a negative place count is rejected.
        if (places < 0) throw new IllegalArgumentException();

        // With 5 places the factor is 100000; for example 2.123456 becomes 212345.6, rounds to
        // 212346, and gives 2.12346.
        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Pairs a Sorting with a direction so the spinner can list each sorting twice, and is
     * Serializable so the chosen descriptor can be put in the bundle.
     */
    private static class SortingDescriptor implements Serializable {
        private Sorting sorting;
        private boolean isAscending;

        public SortingDescriptor(Sorting sorting, boolean isAscending) {
            this.sorting = sorting;
            this.isAscending = isAscending;
        }

        public boolean isAscending() {
            return isAscending;
        }

        public void setAscending(boolean ascending) {
            isAscending = ascending;
        }

        public Sorting getSorting() {
            return sorting;
        }

        public void setSorting(Sorting sorting) {
            this.sorting = sorting;
        }

        @Override
        public String toString() {
            // Gives the spinner label: number sortings and text sortings get different direction
            // suffixes for the same direction flag.
            if (isAscending)
                return sorting.getType() == Sorting.Type.NUMBER ? sorting.getTitle() + " (Вниз)" : sorting.getTitle() + " (А-Я)";
            else
                return sorting.getType() == Sorting.Type.NUMBER ? sorting.getTitle() + " (Вверх)" : sorting.getTitle() + " (Я-А)";
        }
    }

    /**
     * Parses a field's text and returns 0 for any text that is not a number, including an empty
     * field, so the range handlers never throw on bad input.
     */
    private static double doubleValueOf(String sValue) {
        Double dValue;

        try {
            dValue = Double.valueOf(sValue);
        } catch (NumberFormatException e){
            dValue = 0d;
        }

        return dValue;
    }

}
