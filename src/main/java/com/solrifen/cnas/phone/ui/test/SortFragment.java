/*
 * Shows one sort-type quiz as a drag-sortable list and grades the order the user leaves it in.
 * onActivityCreated builds a DragSortListView over quiz.options and adds it to the options layout,
 * and each drop moves one option within that list. The next button works in two presses: the
 * first, allowed only after at least one drop, runs checkAnswer and relabels the button; the
 * second calls onSubmit on the listener and hides the button. The back button calls onLast.
 */
package com.solrifen.cnas.phone.ui.test;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.solrifen.cnas.phone.R;
import com.solrifen.cnas.phone.entity.test.Option;
import com.solrifen.cnas.phone.util.LogUtil;

import java.util.List;

public class SortFragment extends BaseTestFragment {
	private final String TAG = "SortFragment";
	private View mParent;
	private TestActivity mActivity; 

	private DragSortListView mDslv;	
	private SortArrayAdapter adapter;
	LinearLayout optionsLayout;
	private LayoutInflater inflater;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// The inflater is kept because the list view itself is inflated later, in
		// onActivityCreated.
		this.inflater = inflater;
		return container == null ? null : inflater.inflate(R.layout.fragment_sort, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		this.mParent = getView();
		mActivity = (TestActivity) getActivity(); 
		
		optionsLayout = (LinearLayout) mParent.findViewById(R.id.options_layout);
		lastBtn = (Button) mParent.findViewById(R.id.last_question_btn);
		nextBtn = (Button) mParent.findViewById(R.id.submit_btn);
		
		// Inflated without a parent because it is attached by hand to optionsLayout below.
		mDslv = (DragSortListView) inflater.inflate(R.layout.dslv_fragment_main, null, false);
        // The adapter is built over quiz.options itself, so the remove and insert calls on a drop
        // reorder that list, and checkAnswer reads the user's order straight from it.
        adapter = new SortArrayAdapter(mActivity,
                R.layout.list_item_handle_left,
                R.id.sort_item_text,
                quiz.options);
        mDslv.setAdapter(adapter);
        mDslv.setDropListener(onDropListener);
        optionsLayout.addView(mDslv);

		boolean mDragEnabled = true;
		// The same controller is both float-view manager and touch listener, so it both draws the
		// dragged row and decides when a touch starts a drag.
		DragSortController mController = buildController(mDslv);
        mDslv.setFloatViewManager(mController);
        mDslv.setOnTouchListener(mController);
        mDslv.setDragEnabled(mDragEnabled);
        
        //设置按钮
		if(order == 0){
			// The first quiz has no previous one, so the back button is hidden but keeps its place
			// in the layout.
			lastBtn.setVisibility(View.INVISIBLE);
		}
		if(order == (size - 1)){
			// On the last quiz the first press reads as submit; doSubmit later renames it to show
			// the score.
			nextBtn.setText("提交");
		}
		lastBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onTestOperateListener!=null){
					onTestOperateListener.onLast();
				}
			}
		});
		nextBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Until a drop has happened the user cannot go on, even if the shown order is
		        // already right.
		        if(isUserChecked == false){
		        	showCanotNextToast(mActivity);
		        }else{
					if(onTestOperateListener!=null){
						// clickTime counts presses and picks the step taken in doSubmit; it only
						// grows when a listener is set.
						clickTime++;
						doSubmit();
					}
		        }
			}
		});
	}
	
	boolean isUserChecked;
	private DragSortListView.DropListener onDropListener = 
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                	// Any drop, even one back onto the same row, counts as an answer.
                	isUserChecked = true;
                    if (from != to) {
                        // Remove then insert moves the item: dragging from 0 to 2 in A,B,C leaves
                        // B,C,A after the remove gives B,C.
                        Option item = adapter.getItem(from);
                        adapter.remove(item);
                        adapter.insert(item, to);
                    }
                }
            };

	/**
	 * ArrayAdapter that shows each Option in the sort_item_text view of list_item_handle_left,
	 * using the default row building.
	 */
	class SortArrayAdapter extends ArrayAdapter<Option> {
		public void setSubmint(boolean isSubmint){}
		public SortArrayAdapter(Context context, int resource,
				int textViewResourceId, List<Option> objects) {
			super(context, resource, textViewResourceId, objects);
			setSubmint(false);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}
	@Override
	protected void doSubmit()
	{
		// The first counted press grades and relabels; any later press hands control to the
		// activity.
		if(clickTime == 1){
			if(order == (size - 1)){
				nextBtn.setText("查看成绩");
			}else{
				nextBtn.setText("下一题");
			}
			checkAnswer();
		}else{
			onTestOperateListener.onSubmit();
			// Hiding the button stops a further press from calling onSubmit again.
			nextBtn.setVisibility(View.GONE);	
		}
	}
	private void checkAnswer() {
		//比较正确答案
		quiz.userCorrect = true;
		// The answer is right only when position i holds the option whose order is i+1; the first
		// mismatch ends the check.
		for(int i=0;i<quiz.options.size();i++){
			LogUtil.d(TAG, quiz.options.get(i).toPrintSort());
			if((i+1) != quiz.options.get(i).order){
				quiz.userCorrect = false;
				break;
			}
		}
		
		//是否显示正确答案
		if(showAnswer){ 	
			char tempChar = 'A';
			StringBuffer temp = new StringBuffer("正确顺序: ");
			// For each rank 1 to n, the option with that order adds its letter 'A'+idx; options
			// with idx 0,1,2 and orders 3,1,2 give BCA.
			for(int i=0;i<quiz.options.size();i++){
				for(Option option: quiz.options){
					if((i+1) == option.order){
						temp.append((char) (option.idx+tempChar));
						break;
					}
				}
			}
			rightStr = temp.toString();
    	    Toast.makeText(mActivity, rightStr, Toast.LENGTH_SHORT).show();
        }
	}
	public DragSortController buildController(DragSortListView dslv) {
		// Drags start from the row's handle view, and removal is off, so options can only be
		// reordered, never dropped from the list.
		int mDragStartMode = DragSortController.ON_DRAG;
        boolean mRemoveEnabled = false;
        boolean mSortEnabled = true;
        DragSortController controller = new DragSortController(dslv);
        controller.setDragHandleId(R.id.sort_item_drag_handle);
        controller.setRemoveEnabled(mRemoveEnabled);
        controller.setSortEnabled(mSortEnabled);
        controller.setDragInitMode(mDragStartMode);
        return controller;
    }
}
