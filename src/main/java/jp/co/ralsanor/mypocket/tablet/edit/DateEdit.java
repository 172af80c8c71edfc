/*
 * Lets the user edit a shot date and time and returns it to the caller as milliseconds. The
 * starting value comes from the "shot_date" extra or the current time and is kept in both
 * mCalendar and mDate. Each picker writes into mCalendar first and then copies it back to mDate,
 * so the two stay in step and the two text fields are rebuilt from them. The setting button
 * returns the calendar's time under "shot_date" with RESULT_OK. Cancel finishes with no result
 * set, and an optional delete button returns RESULT_OK with no extra at all.
 */
package jp.co.ralsanor.mypocket.tablet.edit;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import jp.co.ralsanor.mypocket.tablet.R;
import jp.co.ralsanor.mypocket.tablet.common.CommonDialog;
import jp.co.ralsanor.mypocket.tablet.common.RootActivity;

/**
 * 撮影日編集画面
 * 
 */
public class DateEdit extends RootActivity {

    // 年の最大値
    private final int MAX_YEAR = 2037;
    // 年の最小値
    private final int MIN_YEAR = 1902;

    // 日付フォーマット
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    // 時間フォーマット
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
    // 曜日出力フォーマット
    private static final String WEEK_FORMAT = "(%s)";
    // 曜日を取得
    private CharSequence[] dayOfWeek;

    // 日付選択ダイアログを連続して表示しないためのフラグ
    private boolean mDateSelecting;

    // キャンセルボタン
    private Button mButtonCancel;
    // 設定ボタン
    private Button mButtonSetting;
    // 削除ボタン
    private ImageButton mButtonDelete;

    // 日付
    private EditText mEditTextDate;
    // 時間
    private EditText mEditTextTime;

    /**
     * Copy of the calendar's current time. The formatting helpers read it, and the pickers use it
     * as their starting value.
     */
    private Date mDate;
    // カレンダー
    private Calendar mCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面の生成
        setContentView(R.layout.date_edit, R.id.linearlayout_header);

        // Intentデータ取得
        Bundle bundle = getIntent().getExtras();

        // 曜日に関するデータを取得
        dayOfWeek = getResources().getTextArray(R.array.day_of_week);

        // カレンダーを生成
        mCalendar = Calendar.getInstance();

        // hasExtra is checked first, so an absent key means the current time rather than the epoch
        // value that the 0L default would give.
        if (getIntent().hasExtra("shot_date")) {
            // 表示の初期値になる日付を取得
            mDate = new Date(getIntent().getLongExtra("shot_date", 0L));

        } else {
            // 現在日時
            mDate = new Date();
        }

        // カレンダーに初期時間セット
        mCalendar.setTime(mDate);

        // キャンセルボタンの設定
        mButtonCancel = (Button) findViewById(R.id.button_date_edit_cancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 画面を終了
                finish();
            }
        });

        // 設定ボタンの設定
        mButtonSetting = (Button) findViewById(R.id.button_date_edit_setting);
        mButtonSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the milliseconds from mCalendar are sent; if neither picker was used, this
                // is the value the screen opened with.
                Intent data = new Intent();
                // 編集後の日付時刻
                data.putExtra("shot_date", mCalendar.getTime().getTime());
                // 呼び出し元にintentを返す
                setResult(Activity.RESULT_OK, data);
                // 画面を終了
                finish();
            }
        });

        mEditTextDate = (EditText) findViewById(R.id.edittext_date_edit_date);
        if (mDate != null) {
            mEditTextDate.setText(getDateString());
        } else {
            mEditTextDate.setText("----/--/--(-)");
        }
        mEditTextDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 日付選択
                showDatePicker(getString(R.string.F59));
            }
        });

        mEditTextTime = (EditText) findViewById(R.id.edittext_date_edit_time);
        if (mDate != null) {
            mEditTextTime.setText(getTimeString());
        } else {
            mEditTextTime.setText("--:--");
        }
        mEditTextTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 時間選択
                showTimePicker(getString(R.string.F60));
            }
        });

        // The delete button stays in its layout state unless the caller passes "delete_shot_date"
        // as true; bundle is null when the intent has no extras.
        if (bundle != null) {
            // 削除指定がある場合は削除ボタンを表示
            if (bundle.getBoolean("delete_shot_date", false)) {
                mButtonDelete = (ImageButton) findViewById(R.id.imagebutton_delete);
                mButtonDelete.setVisibility(View.VISIBLE);
                mButtonDelete.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // 撮影日削除確認ダイアログ
                        CommonDialog.ConfirmWindow deleteDate = new CommonDialog.ConfirmWindow(DateEdit.this,
                                getString(R.string.D1002));
                        deleteDate.setOnConfirmListener(new CommonDialog.ConfirmWindow.OnConfirmListener() {

                            @Override
                            public void confirm(Boolean ok) {

                                if (ok) {
                                    // Like the setting button, the delete result is RESULT_OK, but
                                    // its intent carries no "shot_date" extra, which is the only
                                    // difference between the two results.
                                    Intent data = new Intent();
                                    // 呼び出し元にintentを返す
                                    setResult(Activity.RESULT_OK, data);
                                    // 画面を終了
                                    finish();
                                }
                            }
                        });
                        deleteDate.show();

                    }
                });
            }
        }
    }

    /**
     * 曜日付きの日付文字列を取得
     * 
     * @return 日付文字列
     */
    private String getDateString() {
        // The weekday label is taken from mCalendar, not mDate; both hold the same instant because
        // every update copies mCalendar into mDate. Calendar.SUNDAY through SATURDAY map to
        // indexes 0 through 6 of the day_of_week array, so that array needs seven entries. For a
        // Wednesday the result is the yyyy/MM/dd text followed by "(" + dayOfWeek[3] + ")".
        String myDate = DATE_FORMAT.format(mDate);
        CharSequence week;
        switch (mCalendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                week = dayOfWeek[0];
                break;
            case Calendar.MONDAY:
                week = dayOfWeek[1];
                break;
            case Calendar.TUESDAY:
                week = dayOfWeek[2];
                break;
            case Calendar.WEDNESDAY:
                week = dayOfWeek[3];
                break;
            case Calendar.THURSDAY:
                week = dayOfWeek[4];
                break;
            case Calendar.FRIDAY:
                week = dayOfWeek[5];
                break;
            case Calendar.SATURDAY:
                week = dayOfWeek[6];
                break;
            default:
                week = dayOfWeek[0];
                break;
        }
        return new StringBuilder(myDate).append(String.format(WEEK_FORMAT, week)).toString();

    }

    /**
     * 時間文字列を取得
     * 
     * @return 時間文字列
     */
    private String getTimeString() {
        // Formats only hours and minutes in 24-hour form, so the seconds that the time picker
        // zeroes never show.
        String myDate = TIME_FORMAT.format(mDate);
        return myDate;

    }

    /**
     * 日付選択ダイアログを閉じた時の処理
     */
    DialogInterface.OnDismissListener mDismissListener =
            new DialogInterface.OnDismissListener() {

                // Clearing the flag on dismiss lets the date field open the picker again after the
                // dialog is cancelled, not only after a date is chosen.
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 日付選択フラグをオフに
                    mDateSelecting = false;

                }

            };

    /**
     * ダイアログ: 日付選択
     * 
     * @param title
     *            ダイアログのタイトル
     */
    private void showDatePicker(String title) {
        // mDateSelecting stays true from here until onDateSet or dismissal, so repeated taps on
        // the date field while the dialog is opening do not stack a second dialog.
        if (!mDateSelecting) {
            mDateSelecting = true;

            // The deprecated Date getters give the year counted from 1900, hence the + 1900 below.
            // They also give a zero-based month, which is the form DatePickerDialog takes, so
            // getMonth() passes through unchanged.
            Date date;
            if (mDate == null) {
                date = new Date();
            } else {
                date = mDate;
            }

            // 日付選択
            DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                    R.style.Picker_Theme,
                    mOnDateSet,
                    date.getYear() + 1900,

                    date.getMonth(),

                    date.getDate());

            // Without this listener a dismissed dialog would leave mDateSelecting true, and the
            // date field would never open the picker again.
            datePickerDialog.setOnDismissListener(mDismissListener);
            datePickerDialog.setTitle(title);

            datePickerDialog.show();
        }
    }

    /**
     * 処理: 日付選択
     */
    private DatePickerDialog.OnDateSetListener mOnDateSet =
            new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    mDateSelecting = false;

                    // Years outside 1902..2037 are pulled to the nearest bound, e.g. a picked year
                    // of 2040 is stored as 2037 and 1850 as 1902, while month and day pass through
                    // unchanged.
                    if (year > MAX_YEAR) {
                        year = MAX_YEAR;
                    } else if (year < MIN_YEAR) {
                        year = MIN_YEAR;
                    }

                    // 年月日を設定
                    mCalendar.set(year, monthOfYear, dayOfMonth);
                    // set(year, month, day) leaves hour, minute, second and millisecond as they
                    // were, so an earlier time choice survives a later date change.
                    mDate = mCalendar.getTime();
                    mEditTextDate.setText(getDateString());
                }

            };

    /**
     * ダイアログ: 時間選択
     * 
     * @param title
     *            ダイアログのタイトル
     */
    private void showTimePicker(String title) {
        // Starts from mDate's hour and minute; true as the last argument selects the 24-hour
        // picker, matching the HH in TIME_FORMAT.
        Date date;
        if (mDate == null) {
            date = new Date();
        } else {
            date = mDate;
        }

        // 時刻選択
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.Picker_Theme,
                mOnTimeSet,
                date.getHours(),

                date.getMinutes(),

                true);

        timePickerDialog.setTitle(title);
        timePickerDialog.show();

    }

    /**
     * 処理: 時間選択
     */
    private TimePickerDialog.OnTimeSetListener mOnTimeSet = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // 時間分秒を設定
                    mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    mCalendar.set(Calendar.MINUTE, minute);
                    // Seconds are zeroed and the date part of mCalendar is left as it is.
                    mCalendar.set(Calendar.SECOND, 0);

                    // mDate must be refreshed before getTimeString, which formats mDate rather
                    // than the calendar.
                    mDate = mCalendar.getTime();
                    mEditTextTime.setText(getTimeString());

                }
            };
}
