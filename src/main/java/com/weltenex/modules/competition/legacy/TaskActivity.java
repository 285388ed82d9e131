/*
 * Shows the current task from TaskContent and lets the user answer it. refresh loads the task and
 * passes it to show, which sets the texts and picks the visible buttons from the task status.
 * refresh runs once in onCreate and again whenever the Task synchronizer completes. A click turns
 * the button into a status, reports it, and shows the task that comes back.
 */
package com.weltenex.modules.competition.legacy;

import android.os.Bundle;
import android.view.View;

import com.weltenex.R;
import com.weltenex.activities.base.MFActivity;
import com.weltenex.content.ContentManager;
import com.weltenex.content.competition.legacy.TaskContent;
import com.weltenex.content.sync.SynchronizerType;
import com.weltenex.ui.MFButton;
import com.weltenex.ui.MFTextView;

/**
 * The week task of the legacy competition: its title, intro and status. A task awaiting an answer
 * can be accepted or rejected, an accepted one reported not, partially or fully completed.
 */
public class TaskActivity extends MFActivity implements ContentManager.SynchronizerObserver, View.OnClickListener {
	private MFTextView txtTitle;
	private MFTextView txtIntro;
	private MFTextView txtStatus;
	private MFButton btnAccept;
	private MFButton btnReject;
	private MFButton btnNotCompleted;
	private MFButton btnPartiallyCompleted;
	private MFButton btnCompleted;

	@Override
	public String getNameForStatistics() {
		return "Konkurrence: Ugens opgave";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legacy_competition_task);
		actionBarSetTitle(R.string.menu_competition_legacy_task);

		txtTitle = (MFTextView) findViewById(R.id.txtTitle);
		txtIntro = (MFTextView) findViewById(R.id.txtIntro);
		txtStatus = (MFTextView) findViewById(R.id.txtStatus);
		btnAccept = (MFButton) findViewById(R.id.btnAccept);
		btnReject = (MFButton) findViewById(R.id.btnReject);
		btnNotCompleted = (MFButton) findViewById(R.id.btnNotCompleted);
		btnPartiallyCompleted = (MFButton) findViewById(R.id.btnPartiallyCompleted);
		btnCompleted = (MFButton) findViewById(R.id.btnCompleted);
		MFButton[] buttons = { btnAccept, btnReject, btnNotCompleted, btnPartiallyCompleted, btnCompleted };
		for (MFButton button : buttons) {
			button.setOnClickListener(this);
		}

		// The wait text stays until the first load calls show.
		txtStatus.setText(R.string.vent_venligst);
		// Shows the stored task at once; the sync requested below brings a newer one later through
		// synchronizerComplete.
		refresh();
		// Registering before requestSync makes sure the completion of that sync reaches
		// synchronizerComplete.
		app.content.registerSynchronizerObserver(SynchronizerType.Task, this);
		app.content.requestSync(SynchronizerType.Task);
	}

	@Override
	public void synchronizerComplete(SynchronizerType type) {
		refresh();
	}

	private void refresh() {
		app.content.competition.task.getCurrentTaskItem(this, new TaskContent.GetCurrentTaskItemCallback() {
			@Override
			public void getCurrentTaskItemCompleted(TaskContent.TaskItem taskItem) {
				show(taskItem);
			}
		});
	}

	private void show(TaskContent.TaskItem task) {
		// A null task counts as NoTask: empty title and intro, the no-task text, and all five
		// buttons hidden.
		TaskContent.TaskStatus status = task == null ? TaskContent.TaskStatus.NoTask : task.status;
		txtTitle.setText(task == null ? "" : task.title);
		txtIntro.setText(task == null ? "" : task.intro);
		int statusText;
		switch (status) {
		case AwaitingResponse:
			statusText = R.string.competition_task_status_awaiting;
			break;
		case Accepted:
			statusText = R.string.competition_task_status_accepted;
			break;
		case Rejected:
			statusText = R.string.competition_task_status_rejected;
			break;
		case NotCompleted:
			statusText = R.string.competition_task_status_not_completed;
			break;
		case PartiallyCompleted:
			statusText = R.string.competition_task_status_partially_completed;
			break;
		case Completed:
			statusText = R.string.competition_task_status_completed;
			break;
		// Covers NoTask and any status not listed above.
		default:
			statusText = R.string.competition_task_none;
			break;
		}
		txtStatus.setText(statusText);

		// Only two states show buttons: AwaitingResponse shows accept and reject, and Accepted
		// shows the three report buttons. After Completed is reported, for example, all five are
		// hidden.
		int answer = status == TaskContent.TaskStatus.AwaitingResponse ? View.VISIBLE : View.GONE;
		int report = status == TaskContent.TaskStatus.Accepted ? View.VISIBLE : View.GONE;
		btnAccept.setVisibility(answer);
		btnReject.setVisibility(answer);
		btnNotCompleted.setVisibility(report);
		btnPartiallyCompleted.setVisibility(report);
		btnCompleted.setVisibility(report);
	}

	@Override
	public void onClick(View view) {
		TaskContent.TaskStatus status;
		// Views are compared by identity with the fields set in onCreate.
		if (view == btnAccept) {
			status = TaskContent.TaskStatus.Accepted;
		} else if (view == btnReject) {
			status = TaskContent.TaskStatus.Rejected;
		} else if (view == btnNotCompleted) {
			status = TaskContent.TaskStatus.NotCompleted;
		} else if (view == btnPartiallyCompleted) {
			status = TaskContent.TaskStatus.PartiallyCompleted;
		} else {
			status = TaskContent.TaskStatus.Completed;
		}
		// show gets the task the report returns, so the status text and buttons change without
		// waiting for a sync.
		app.content.competition.task.reportTaskStatus(this, status, new TaskContent.ReportTaskCallback() {
			@Override
			public void taskReported(TaskContent.TaskItem taskItem) {
				show(taskItem);
			}
		});
	}
}
