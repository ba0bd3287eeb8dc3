/*
 * A bordered view holding a 3-by-3 rule table. setRules splits each rule string on semicolons and
 * writes field j of rule i into the cell at row j and column i. It hides the leader row when every
 * rule's second field is empty. setStep then enables the cells and heading of each column whose
 * index is below the step and disables the rest. The cell and heading references are filled in
 * onFinishInflate, which both setters depend on.
 */
package cn.selvolio.mall.module.group.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import cn.selvolio.mall.R;

import java.util.List;

public class GroupInfoBorder extends RelativeLayout {

	private TextView titleView;
	private TableLayout contentTable;

	private TableRow leaderRow;
	private TableRow memberRow;

	/**
	 * The first index is the field's position within a rule string, and the second is the rule's
	 * position in the list.
	 */
	private TextView[][] ruleCells = new TextView[3][3];
	private String[][] ruleTexts = new String[3][3];
	private TextView[] ruleHeads = new TextView[3];

	public GroupInfoBorder(Context context) {
		super(context);
		initView();
	}

	public GroupInfoBorder(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public GroupInfoBorder(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		LayoutInflater.from(getContext()).inflate(R.layout.layout_group_info, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleView = (TextView) findViewById(R.id.tv_info_title);
		contentTable = (TableLayout) findViewById(R.id.content);

		ruleCells[0][0] = (TextView) findViewById(R.id.tv_rule00);
		ruleCells[0][1] = (TextView) findViewById(R.id.tv_rule01);
		ruleCells[0][2] = (TextView) findViewById(R.id.tv_rule02);

		leaderRow = (TableRow) findViewById(R.id.tr_leader);

		ruleCells[1][0] = (TextView) findViewById(R.id.tv_rule10);
		ruleCells[1][1] = (TextView) findViewById(R.id.tv_rule11);
		ruleCells[1][2] = (TextView) findViewById(R.id.tv_rule12);

		memberRow = (TableRow) findViewById(R.id.tr_member);

		ruleCells[2][0] = (TextView) findViewById(R.id.tv_rule20);
		ruleCells[2][1] = (TextView) findViewById(R.id.tv_rule21);
		ruleCells[2][2] = (TextView) findViewById(R.id.tv_rule22);

		ruleHeads[0] = (TextView) findViewById(R.id.tv_rule_head_00);
		ruleHeads[1] = (TextView) findViewById(R.id.tv_rule_head_01);
		ruleHeads[2] = (TextView) findViewById(R.id.tv_rule_head_02);
	}

	public void setRules(final List<String> rules) {
		boolean empty = true;

		// At most three rules with at most three fields each fit the arrays. More than that throws
		// an index exception.
		for (int i = 0; i < rules.size(); i++) {
			// String.split drops trailing empty fields, so "a;;" yields only ["a"], and that rule
			// never reaches the field-1 check below.
			String[] texts = rules.get(i).split(";");

			for (int j = 0; j < texts.length; j++) {
				if (j == 1) {
					// One non-empty second field is enough to show the leader row. For example,
					// "a;;c" keeps empty true, while "a;b;c" clears it. An empty list leaves it
					// true, which hides the row.
					empty &= TextUtils.isEmpty(texts[j]);
				}

				// Cells that no rule string reaches keep whatever text they had before.
				ruleCells[j][i].setText(texts[j]);
			}
		}

		leaderRow.setVisibility(empty ? GONE : VISIBLE);
	}

	/**
	 * Here r walks the columns and c the rows. For example, step 2 enables columns 0 and 1 and
	 * their headings and disables column 2. Step 0 disables everything, and 3 or more enables
	 * everything.
	 */
	public void setStep(final int step) {
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++) {
				if (r < step) {
					ruleCells[c][r].setEnabled(true);
					ruleHeads[r].setEnabled(true);
				} else {
					ruleCells[c][r].setEnabled(false);
					ruleHeads[r].setEnabled(false);
				}
			}
		}
	}
}
