/*
 * Runs the book search screen: it turns either a single keyword box (simple mode) or a two-line
 * keyword form joined by AND/OR/NOT (advanced mode) into a search URL, then opens
 * SearchBookListItemPage with it. onCreate loads the layout and keeps the incoming extras.
 * onResume finds the views and sets their listeners, then starts ConfigLoadTask, whose completion
 * callback labels the field buttons from QueryFilters.searchFilters and fills the filter list from
 * QueryFilters.filters. submitSearch picks a builder by advancedMode, and openSearchResults checks
 * the URL and the network before starting the result screen. Field and filter choices are kept in
 * the static QueryFilters lists, which the dialogs here write back to.
 */
package tw.edu.galverex.viis.ntl_vilib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import app.util.AppUtil;
import app.library.FilterCondition;
import app.library.FilterListAdapter;
import app.library.FilterOption;
import app.library.QueryFilters;
import app.task.ConfigLoadTask;
import app.task.TaskCallback;
import app.task.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SearchBook extends BaseDrawerActivity {
	public EditText searchEdit;
	public Button submitButton;
	public Button clearButton;
	public Button searchFieldButton;   // 欄位選單1
	public EditText searchEdit2;
	public Button searchFieldButton2;   // 欄位選單2
	public Button symbolButton;        // AND/OR/NOT 符號按釦

	public ListView resultListView;

	public ImageView addLineButton;
	public LinearLayout searchLine2;

	/**
	 * Flipped by addLineButton; starts false, so the first tap shows the second search line.
	 */
	public boolean searchLine2Visible;
	/**
	 * Holds the launching intent's extras, or a new Bundle if there were none, and is reused for
	 * the result intent, so any incoming keys are passed on with the search keys.
	 */
	public Bundle extras;

	/**
	 * Reset on every submit; an empty value tells openSearchResults that no query was built.
	 */
	public String searchUrl = "";

	/**
	 * nowPage and pageSize are only read in this class, to pass them to the result screen.
	 */
	public int nowPage = 1; //目前頁數
	public int pageSize = 70; //每頁筆數
	/**
	 * The query part alone, without the base URL; it is also sent separately as
	 * searchKeywordParams.
	 */
	public String searchParams; //查詢參數

	/**
	 * Appends one condition with two options, the first checked and selectedIndex 0, to
	 * QueryFilters.filters. Its description "switch" makes the item click in bindResultList return
	 * early, so this row never opens a choice dialog. Each call appends another condition.
	 */
	public final void registerSearchConfig(){
		FilterCondition testSwitch = new FilterCondition();

		testSwitch.name = "test1";
		testSwitch.text = "不包含本系統資源";
		testSwitch.selectedIndex = 0;
		testSwitch.description = "switch";

		ArrayList<FilterOption> options = new ArrayList<>();
		FilterOption yesOption = new FilterOption();
		yesOption.text = "是";
		yesOption.value = "是";
		yesOption.checked = true;
		options.add(yesOption);

		FilterOption noOption = new FilterOption();
		noOption.text = "否";
		noOption.value = "否";
		noOption.checked = false;
		options.add(noOption);

		testSwitch.options = options;

		QueryFilters.filters.add(testSwitch);
	}

	/**
	 * Simple mode needs text in simpleSearchEdit and advanced mode needs text in the first
	 * advanced box, otherwise searchUrl stays empty and a toast is shown. Example: simple mode
	 * with "cat" gives base + common params + "keyword=cat" + the searchField filter +
	 * "&submitTask=simple". Advanced mode also appends QueryFilters.buildQuery(), but both modes
	 * end with submitTask=simple.
	 */
	public void submitSearch(){
		// Clearing first keeps an earlier URL from being reopened when the current input is empty.
		searchUrl = "";

		if (!this.advancedMode && this.simpleSearchEdit.getText().length() > 0) {
			searchParams = this.buildSimpleQuery();
			searchUrl =  AppUtil.appendCommonParams(UrlBuilder.buildUrl(new StringBuilder(), "/API/SearchBook.asp?"))
					.append(this.searchParams).toString() + "&submitTask=simple";
		} else if (this.advancedMode && this.searchEdit.getText().length() > 0) {
			searchParams = this.buildAdvancedQuery();
			searchUrl = AppUtil.appendCommonParams(UrlBuilder.buildUrl(new StringBuilder(), "/API/SearchBook.asp?"))
					.append(this.searchParams).append(QueryFilters.buildQuery())
					.toString() + "&submitTask=simple";
		}

		openSearchResults();
	}

	/**
	 * Checks run in a fixed order: no URL gives a toast, no network gives a dialog, and only then
	 * is the intent built.
	 */
	public void openSearchResults() {
		if (searchUrl.length() == 0) {
			Toast.makeText(this, "請重新搜尋", Toast.LENGTH_LONG).show();
			return;
		}

		if (!LibraryNavigator.isNetworkAvailable()) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.common_tips)
					.setMessage(R.string.common_network_disconnect_msg)
					.setPositiveButton(R.string.common_i_know, null).show();
			return;
		}

		Intent intent = new Intent();
		// Writes into the shared extras, so a later search overwrites these same keys.
		this.extras.putString("searchBookUrl", this.searchUrl);
		this.extras.putString("searchKeywordParams", this.searchParams);
		this.extras.putInt("nowPage", this.nowPage);
		this.extras.putInt("pageSize", this.pageSize);
		intent.putExtras(this.extras);
		intent.setClass(this, SearchBookListItemPage.class);
		startActivity(intent);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The fallback Bundle means the putString calls in openSearchResults never run on a null
		// extras.
		extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

		setContentView(R.layout.queryfilter_listitem);
		initViews();

		String pageTitle = getString(R.string.btn_find_books);
		setToolbarTitle(pageTitle);
		((NtlApplication)getApplication()).resetQueue(pageTitle);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs on every resume, so the views are found again and each setOn...Listener call
		// replaces the listener set before.
		initSearchViews();
		// Field labels and the filter list are bound only in the task's completion callback, after
		// initSearchViews has found the buttons those methods use.
		ConfigLoadTask qfTask = new ConfigLoadTask(this);
		qfTask.setCallback(new TaskCallback() {
			@Override
			public void onComplete() {
				bindFieldButtons();
				// 查詢結果篩選
				bindResultList();
			}
		});
		// Uses the thread-pool executor, so this task does not wait behind other AsyncTasks on the
		// default serial executor.
		qfTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Joins the first keyword, the operator and the second keyword. Example: "cat" AND "dog" gives
	 * "keyword=cat" + field1 filter + "&symbol=AND&keyword2=dog" + field2 filter. The operator
	 * appears only when both keywords are present.
	 */
	public final String buildAdvancedQuery(){
		StringBuilder sb = new StringBuilder();

		sb.append(buildKeywordParam());
		sb.append(buildSymbolParam());
		sb.append(buildKeyword2Param());

		return sb.toString();
	}

	/**
	 * URL-encodes the text as UTF-8, so "a b" becomes "a+b", and then adds the filter query for
	 * searchField. It returns "" when the box is empty or the encoding throws.
	 */
	public final String buildKeywordParam() {
		if (searchEdit != null && searchEdit.getText().length() > 0) {
			try {
				return "keyword=" + URLEncoder.encode(searchEdit.getText().toString(), "UTF-8")
						+ QueryFilters.buildQueryFor("searchField");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Starts with "&" because it always follows other params. It adds nothing when searchEdit2 is
	 * empty, which is the case after the second line is hidden, because hiding clears that box.
	 */
	public final String buildKeyword2Param() {
		if (searchEdit2 != null && searchEdit2.getText().length() > 0) {
			try {
				return "&keyword2=" + URLEncoder.encode(searchEdit2.getText().toString(), "UTF-8")
						+ QueryFilters.buildQueryFor("searchField2");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * Calls both keyword builders only to see whether they are empty, so a lone keyword never gets
	 * a dangling operator. The button text is appended without encoding; showOperatorDialog sets
	 * it to AND, OR or NOT.
	 */
	public final String buildSymbolParam() {
		if (symbolButton == null || symbolButton.getText().length() <= 0
				|| TextUtils.isEmpty(buildKeywordParam())
				|| TextUtils.isEmpty(buildKeyword2Param())) {
			return "";
		}

		StringBuilder sb = new StringBuilder();
		sb.append("&symbol=").append(symbolButton.getText().toString());
		return sb.toString();
	}

	/**
	 * Same format as buildKeywordParam, but reads the simple box. Both use the "searchField"
	 * filter because the simple button and the first advanced button share searchFilters index 0.
	 */
	public final String buildSimpleQuery(){
		if (simpleSearchEdit != null && simpleSearchEdit.getText().length() > 0) {
			try {
				return "keyword=" + URLEncoder.encode(simpleSearchEdit.getText().toString(), "UTF-8")
						+ QueryFilters.buildQueryFor("searchField");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return  "";
	}

	public LinearLayout simpleSearchZone;
	public Button simpleSearchFieldButton;
	public EditText simpleSearchEdit;
	public Button simpleSearchButton;
	public Button toggleAdvancedButton;
	public Button toggleSimpleButton;
	public RelativeLayout advancedSearchZone;
	/**
	 * False by default, so submitSearch starts in simple mode until toggleAdvancedButton is
	 * tapped.
	 */
	public boolean advancedMode;

	/**
	 * Finds every search view and attaches the mode toggles, the Enter-key submits, the
	 * second-line toggle and the submit and clear buttons.
	 */
	public final void initSearchViews(){
		simpleSearchZone = findViewById(R.id.simpleSearchZone);
		simpleSearchFieldButton = findViewById(R.id.btn_simple_search_field);
		simpleSearchEdit = findViewById(R.id.simple_search_edit);
		simpleSearchButton = findViewById(R.id.btn_simple_search);
		toggleAdvancedButton = findViewById(R.id.btn_toggle_advanced);
		advancedSearchZone = findViewById(R.id.advancedSearchZone);

		searchFieldButton = findViewById(R.id.btn_search_field);
		searchFieldButton2 = findViewById(R.id.btn_search_field2);
		searchEdit = findViewById(R.id.search_edit);
		searchEdit2 = findViewById(R.id.search_edit2);
		addLineButton = findViewById(R.id.btn_add);
		searchLine2 = findViewById(R.id.searchLine2);
		symbolButton = findViewById(R.id.btn_symbol);
		submitButton = findViewById(R.id.submit);
		clearButton = findViewById(R.id.clear);

		toggleSimpleButton = findViewById(R.id.btn_toggle_simple);

		toggleAdvancedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the simple keyword and field label into the first advanced line so the
				// query carries over. The chosen field index needs no copy because both modes read
				// searchFilters index 0.
				advancedMode = true;
				simpleSearchZone.setVisibility(View.GONE);
				advancedSearchZone.setVisibility(View.VISIBLE);

				searchEdit.setText(simpleSearchEdit.getText());
				searchFieldButton.setText(simpleSearchFieldButton.getText());
			}
		});

		toggleSimpleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The reverse copy; any second-line text stays in searchEdit2 but simple mode
				// ignores it.
				advancedMode = false;
				simpleSearchZone.setVisibility(View.VISIBLE);
				advancedSearchZone.setVisibility(View.GONE);

				simpleSearchEdit.setText(searchEdit.getText());
				simpleSearchFieldButton.setText(searchFieldButton.getText());
			}
		});

		simpleSearchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only ACTION_DOWN is handled, so one key press submits once rather than on both
				// down and up.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					submitSearch();
				}
				// Returning false lets the key event go on to its normal handling.
				return false;
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					submitSearch();
				}
				return false;
			}
		});

		searchEdit2.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
					submitSearch();
				}

				return false;
			}
		});

		// 顯示或隱藏第二列搜尋條件
		addLineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hiding also clears searchEdit2, so a hidden second line adds nothing to the
				// query.
				if (SearchBook.this.searchLine2Visible) {
					searchLine2.setVisibility(View.GONE);
					searchEdit2.setText("");
					searchLine2Visible = false;
				} else {
					searchLine2.setVisibility(View.VISIBLE);
					searchLine2Visible = true;
				}
			}
		});

		simpleSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submitSearch();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submitSearch();
			}
		});

		// 清除搜尋條件
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clears only the two advanced keyword boxes; the simple box, the field choices
				// and the operator are left as they are.
				searchEdit.setText("");
				searchEdit2.setText("");
			}
		});
	}

	/**查詢結果篩選**/
	public final void bindResultList(){
		// Shows QueryFilters.filters through FilterListAdapter. A tap uses the row position as an
		// index into that list and opens a single- or multi-choice dialog, depending on the
		// condition's multiple flag.
		resultListView = (ListView) findViewById(R.id.listView);
		final FilterListAdapter adapter = new FilterListAdapter(this);
		resultListView.setAdapter(adapter);

		resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, final int position, long id) {
				if ("switch".equals(QueryFilters.filters.get(position).description))
					return;

				// 開啟篩選選單
				AlertDialog.Builder mapBuilder = new AlertDialog.Builder(SearchBook.this);
				mapBuilder.setTitle(QueryFilters.filters.get(position).text);
				final FilterCondition condition = QueryFilters.filters.get(position);
				// Android's multi-choice dialog updates opChecks in place, while selection records
				// the pending ticks. The options' checked fields change only when OK is tapped, so
				// Cancel leaves them untouched.
				final String[] opNames = new String[condition.options.size()];
				final boolean[] opChecks = new boolean[condition.options.size()];
				final boolean[] selection = new boolean[condition.options.size()];
				final ArrayList<FilterOption> options = condition.options;
				final int count = options.size();
				for (int i = 0; i < count; i++) {
					opNames[i] = options.get(i).text;
					opChecks[i] = options.get(i).checked;
					selection[i] = opChecks[i];
				}

				// Kept so Cancel or back can restore it, because single-choice taps save right
				// away.
				final int selectedIndex = condition.selectedIndex;

				if (condition.multiple) {
					mapBuilder.setMultiChoiceItems(opNames, opChecks, new AlertDialog.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							selection[which] = isChecked;
						}
					});
				} else {
					// Each tap writes selectedIndex and saves at once. The dialog stays open until
					// OK or Cancel.
					mapBuilder.setSingleChoiceItems(opNames, selectedIndex, new AlertDialog.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							QueryFilters.filters.get(position).selectedIndex = which;
							QueryFilters.saveSelection(SearchBook.this);
						}
					});
				}

				// Multi-choice copies selection into the options and saves; single-choice has
				// already saved. Both refresh the list rows.
				mapBuilder.setPositiveButton("確定", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (condition.multiple){
							for (int i = 0; i < count; i++) {
								FilterOption opt = QueryFilters.filters.get(position).options.get(i);
								opt.checked = selection[i];
							}

							QueryFilters.saveSelection(SearchBook.this);
						}

						adapter.notifyDataSetChanged();
					}
				});

				// Cancel and back-out do the same thing: restore the snapshot index, save again,
				// and refresh.
				mapBuilder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!condition.multiple) {
							condition.selectedIndex = selectedIndex;
							QueryFilters.saveSelection(SearchBook.this);
						}
						adapter.notifyDataSetChanged();
					}
				});
				mapBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (!condition.multiple) {
							condition.selectedIndex = selectedIndex;
							QueryFilters.saveSelection(SearchBook.this);
						}
						adapter.notifyDataSetChanged();
					}
				});

				mapBuilder.show();
			}
		});
	}

	/**
	 * Index 0 is the first field, shared by the simple button and the first advanced button, and
	 * index 1 is the second line's field. Example: in simple mode, picking option 2 at index 0
	 * sets searchFilters[0].selectedIndex to 2 and relabels only simpleSearchFieldButton; the
	 * advanced label follows when the mode is toggled. Unlike the filter dialogs, it does not call
	 * saveSelection.
	 */
	public final void showFieldDialog(final int index) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(QueryFilters.searchFilters.get(index).text);

		final FilterCondition filter = QueryFilters.searchFilters.get(index);
		final String[] options = new String[filter.options.size()];
		for (int i = 0; i < filter.options.size(); i++) {
			options[i] = filter.options.get(i).text;
		}

		builder.setSingleChoiceItems(options, filter.selectedIndex, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				QueryFilters.searchFilters.get(index).selectedIndex = which;
				if(index == 0) {
					if(advancedMode) {
						searchFieldButton.setText(filter.options.get(which).text);
					} else {
						simpleSearchFieldButton.setText(filter.options.get(which).text);
					}
				} else if(index == 1){
					searchFieldButton2.setText(filter.options.get(which).text);
				}

				dialog.dismiss();
			}
		});

		builder.show();
	}

	public final void showOperatorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(SearchBook.this);
		final String[] operators = {"AND", "OR", "NOT"};
		// Always preselects AND, whatever text the button shows.
		final int index = 0;

		builder.setSingleChoiceItems(operators, index, new AlertDialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				symbolButton.setText(operators[which]);
				dialog.dismiss();
			}
		});

		builder.show();
	}

	/**
	 * Labels come from each condition's options at selectedIndex. Entry 0 sets both first-field
	 * buttons, entry 1 sets the second, and any later entries are skipped. It also attaches the
	 * dialog openers to the field and operator buttons.
	 */
	public final void bindFieldButtons(){
		for(int i = 0; i < QueryFilters.searchFilters.size(); i++) {
			FilterCondition filter = QueryFilters.searchFilters.get(i);
			if(i == 0) {
				simpleSearchFieldButton.setText(filter.options.get(filter.selectedIndex).text);
				searchFieldButton.setText(filter.options.get(filter.selectedIndex).text);
			} else if(i == 1) {
				searchFieldButton2.setText(filter.options.get(filter.selectedIndex).text);
			}
		}

		simpleSearchFieldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFieldDialog(0);
			}
		});

		searchFieldButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFieldDialog(0);
			}
		});

		searchFieldButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFieldDialog(1);
			}
		});

		symbolButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showOperatorDialog();
			}
		});
	}
}
