/*
 * Draws a baby growth chart as a custom view: a centimetre ruler with dashed grid lines on the
 * left, a tiled ground image along the bottom, and either a baby figure scaled to the recorded
 * height or a placeholder image with prompt text. Callers supply data through setData,
 * setBabyHeight and setBabyWeight, which update fields and set needsRedraw. onDraw rebuilds an
 * off-screen cacheBitmap only when needsRedraw is set, painting grid, ground, info text and figure
 * in that order, and copies the cache to the screen on every draw. One shared Paint is
 * reconfigured by each drawing step, and releaseBitmaps frees the decoded images.
 */
package net.zenvotro.wincrm.frame.calendar.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;
import java.util.HashMap;

import net.zenvotro.winbase.AppContext;
import net.zenvotro.winbase.util.ScreenUtils;
import net.zenvotro.winbase.util.TimeUtils;
import net.zenvotro.wincrm.R;
import net.zenvotro.wincrm.frame.calendar.vaccine.GrowthRecordManager;
import net.zenvotro.wincrm.frame.calendar.standard.GrowthStandard;

/**
 * The chart baseline lies bottomOffset pixels below the top of the ground image, and every value
 * from minHeight to maxHeight maps linearly onto the space above it, as in valueToY.
 */
public class GrowthTreeView extends View {

	// 尺子宽度
	private int rulerWidth;
	// 尺子上的文字大小（10sp）
	private int rulerTextSize;
	// 快速添加记录（14sp）
	private int quickAddTextSize;
	// 最后更新日期（11sp）
	private int dateTextSize;
	// 身高数值对应的文字大小（10sp）
	private int heightValueTextSize;
	// 提示区域文字大小（10sp）
	private int tipTextSize;

	/**
	 * Refreshed from getWidth and getHeight at the start of every onDraw, so all layout maths uses
	 * the current view size.
	 */
	protected int viewWidth;
	protected int viewHeight;

	/**
	 * Each drawing step sets its own colour, text size and style before drawing; a step that skips
	 * one inherits what the previous step left.
	 */
	protected Paint paint;

	// 缓存Bitmap
	private Bitmap cacheBitmap;
	// 底部区域Bitmap，宽度要覆盖全屏
	private Bitmap bottomBitmap;
	// No record Bitmap
	private Bitmap scaledNoDataBitmap;
	/**
	 * Decoded when needed and recycled and nulled once a differently sized copy exists, so it is
	 * decoded again on the next placeholder draw.
	 */
	private Bitmap noDataBitmap;
	// Baby Bitmap
	private Bitmap babyBitmap;
	/**
	 * Kept across redraws and rebuilt only when needsBabyRefresh is set; it can be the same object
	 * as babyBitmap when no resize was needed.
	 */
	private Bitmap scaledBabyBitmap;
	private Canvas bitmapCanvas;

	// 尺子最小点，显示在bottomBitmap上面
	protected int minHeight;
	// 尺子最大点，显示在bottomBitmap最上面
	protected int maxHeight;

	protected int stepValue;
	/**
	 * Number of ruler bands, (maxHeight - minHeight) / stepValue, which is 90 / 10 = 9 after init;
	 * it is a divisor in segmentsForHeight and drawGrid.
	 */
	private int segmentCount = 0;

	// 是否需要重新绘制缓存
	protected boolean needsRedraw;

	/**
	 * Set when babyHeight changes so drawBabyImage discards the old scaled figure; cleared there
	 * once handled.
	 */
	protected boolean needsBabyRefresh;

	// 宝宝身高
	private float babyHeight;

	// 底部图片向下偏移的距离
	protected int bottomOffset;

	// 身高体重参考范围
	private float standardHeightLow;
	private float standardHeightHigh;
	private float babyWeight;
	private float standardWeightLow;
	/**
	 * Filled by setInfoScope; they keep their previous values when no standard exists for the
	 * month age.
	 */
	private float standardWeightHigh;

	private static final int colorBackground = Color
			.parseColor("#F9F9F9");
	private static final int colorGridLine = Color
			.parseColor("#E3E3E3");
	private static final int colorGrayText = Color
			.parseColor("#888888");
	private static final int colorCmBand = Color
			.parseColor("#EBEBEB");
	private static final int colorNoRecordText = Color
			.parseColor("#B6B6B6");
	private static final int colorQuickAddText = Color
			.parseColor("#83EA51");
	private static final int colorWeightLine = Color
			.parseColor("#7BC044");
	/**
	 * Eight hex digits put the alpha first, so this band is drawn semi-transparent over the grid.
	 */
	private static final int colorTipBand = Color
			.parseColor("#99ECF6F9");
	private static final int colorTipText = Color
			.parseColor("#8FB8C4");

	private HashMap<Integer, GrowthStandard> monthStandards;

	// 日期，格式为yyyy-MM-dd
	private String recordDate;
	/**
	 * Replaced by a fixed default date when setData receives null.
	 */
	private String birthDate;

	// 性别
	private boolean isMale;

	public GrowthTreeView(Context context) {
		super(context);
		init();
	}

	public GrowthTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 根据区域高度计算无数据图片的高度（占六个分段）
	 * 
	 * @param segHeight
	 *            区域高度
	 * @return 图片高度
	 */
	private int segmentsForHeight(int segHeight) {
		// Placeholder height is six of the segmentCount bands: with segHeight 635 and 9 bands it
		// is 635 * 6 / 9 = 423 pixels, using integer division.
		return segHeight * 6 / segmentCount;
	}

	/*
	 * 画底部的宝宝身高、体重、日期数值显示区域
	 */
	private int drawInfoText(Canvas canvas) {
		// All three lines are measured with the date text size, and the widest sets a shared left
		// edge, so the block is right aligned 15 pixels from the view edge. Lines stack upwards
		// from just above the ground image: date, then weight, then height, each lineHeight plus
		// 10 higher. The returned left edge lets drawNoData place its image beside this block.
		paint.setTextSize(dateTextSize);
		Rect rectDate = new Rect();

		String recordDateStr = "";
		if (!TextUtils.isEmpty(recordDate)) {
			recordDateStr = formatString(R.string.calender_last_update_date,
					getRecordDate());
			paint.getTextBounds(recordDateStr, 0, recordDateStr.length(),
					rectDate);
		}

		String babyHeightStr = "";
		// A zero or negative value counts as missing and shows a question mark, while the
		// reference range is still printed.
		if (babyHeight > 0) {
			babyHeightStr = formatString(R.string.calender_baby_height_full,
					babyHeight, standardHeightLow, standardHeightHigh);
		} else {
			babyHeightStr = formatString(R.string.calender_baby_height_full,
					"? ", standardHeightLow, standardHeightHigh);
		}
		Rect rectHeight = new Rect();
		paint.getTextBounds(babyHeightStr, 0, babyHeightStr.length(),
				rectHeight);
		if ((rectHeight.right - rectHeight.left) > (rectDate.right - rectDate.left)) {
			rectDate = rectHeight;
		}

		String babyWeightStr = "";
		if (babyWeight > 0) {
			babyWeightStr = formatString(R.string.calender_baby_weight_full,
					babyWeight, standardWeightLow, standardWeightHigh);
		} else {
			babyWeightStr = formatString(R.string.calender_baby_weight_full,
					"? ", standardWeightLow, standardWeightHigh);
		}
		Rect rectWeight = new Rect();
		paint.getTextBounds(babyWeightStr, 0, babyWeightStr.length(),
				rectWeight);
		if ((rectWeight.right - rectWeight.left) > (rectDate.right - rectDate.left)) {
			rectDate = rectWeight;
		}

		int dateX = viewWidth - (rectDate.right - rectDate.left) - 15;
		int lineHeight = (rectDate.bottom - rectDate.top);
		int dateY = viewHeight - lineHeight - bottomBitmap.getHeight() + 10;
		if (!TextUtils.isEmpty(recordDate)) {
			paint.setColor(Color.parseColor("#cccccc"));
			canvas.drawText(recordDateStr, dateX, dateY, paint);
		}

		paint.setColor(Color.parseColor("#666666"));
		// Neither value string is empty after the branches above, so both value lines are drawn.
		if (!TextUtils.isEmpty(babyWeightStr)) {
			dateY = dateY - lineHeight - 10;
			canvas.drawText(babyWeightStr, dateX, dateY, paint);
		}
		if (!TextUtils.isEmpty(babyHeightStr)) {
			dateY = dateY - lineHeight - 10;
			canvas.drawText(babyHeightStr, dateX, dateY, paint);
		}
		return dateX;
	}

	private String formatString(int resId, Object... args) {
		return getContext().getString(resId, args);
	}

	private void recycleBitmap(Bitmap bitmap) {
		// Skips null and already recycled bitmaps, so it can run repeatedly on the same field.
		if (null != bitmap && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private void drawNoData(Canvas canvas, int dateX) {
		if (bottomBitmap != null) {
			// 底部图片起始位置（y坐标）
			int bottomY = viewHeight - bottomBitmap.getHeight() + bottomOffset;
			int noDataHeight = segmentsForHeight(bottomY);

			if (noDataBitmap == null) {
				noDataBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.wincrm_img_cldr_growth_tree_nodata);
			}

			if (noDataBitmap != null) {
				// An image already at the target height is used as is; otherwise it keeps its
				// aspect ratio, e.g. 300 wide by 200 high scaled to 423 high gives ratio 2.115 and
				// width 634.
				if (noDataBitmap.getHeight() == noDataHeight) {
					scaledNoDataBitmap = noDataBitmap;
				} else {
					// 等比例缩放无数据图片
					float ratio = (float) noDataHeight
							/ noDataBitmap.getHeight();
					int scaledNodataWidth = (int) (ratio * noDataBitmap
							.getWidth());
					scaledNoDataBitmap = Bitmap.createScaledBitmap(
							noDataBitmap, scaledNodataWidth, noDataHeight,
							false);
				}
			}

			// The original is recycled once a separate scaled copy exists, but kept when it is
			// itself the bitmap being drawn.
			if (null != noDataBitmap && scaledNoDataBitmap != noDataBitmap) {
				noDataBitmap.recycle();
				noDataBitmap = null;
			}

			// The placeholder's right edge sits 30 pixels left of the info text block.
			canvas.drawBitmap(scaledNoDataBitmap, dateX
					- scaledNoDataBitmap.getWidth() - 30, bottomY
					- noDataHeight, paint);

			if (isToday()) {
				paint.setTextSize(quickAddTextSize);

				String quickAddText = getLocalString(R.string.calendar_growth_quick_add);
				Rect bounds = new Rect();
				paint.getTextBounds(quickAddText, 0, quickAddText.length(),
						bounds);
				int centerY = bottomY - (bounds.bottom - bounds.top)
						- noDataHeight - 10;
				int centerX = (viewWidth - bounds.right - bounds.left) / 2;
				paint.setColor(colorQuickAddText);
				canvas.drawText(quickAddText, centerX, centerY, paint);

				String noRecordText = getLocalString(R.string.calendar_growth_no_height);
				paint.getTextBounds(noRecordText, 0, noRecordText.length(),
						bounds);
				centerY -= (bounds.bottom - bounds.top) + 10;
				centerX = (viewWidth - bounds.right - bounds.left) / 2;
				paint.setColor(colorNoRecordText);
				canvas.drawText(noRecordText, centerX, centerY, paint);
			} else {
				drawTodayNoRecord(canvas);
			}
		}
	}

	private String getLocalString(int msgId) {
		return getContext().getString(msgId);
	}

	private void drawNoRecordPrompt(Canvas canvas) {
		// Used when neither height nor weight is recorded; same scaling as drawNoData, but the
		// image is centred because no info text block sits beside it.
		if (bottomBitmap != null) {
			// 底部图片起始位置（y坐标）
			int bottomY = viewHeight - bottomBitmap.getHeight() + bottomOffset;
			int noDataHeight = segmentsForHeight(bottomY);

			if (noDataBitmap == null) {
				noDataBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.wincrm_img_cldr_growth_tree_nodata);
			}

			if (noDataBitmap != null) {
				if (noDataBitmap.getHeight() == noDataHeight) {
					scaledNoDataBitmap = noDataBitmap;
				} else {
					// 等比例缩放无数据图片
					float ratio = (float) noDataHeight
							/ noDataBitmap.getHeight();
					int scaledNodataWidth = (int) (ratio * noDataBitmap
							.getWidth());
					scaledNoDataBitmap = Bitmap.createScaledBitmap(
							noDataBitmap, scaledNodataWidth, noDataHeight,
							false);
				}
			}

			if (null != noDataBitmap && scaledNoDataBitmap != noDataBitmap) {
				noDataBitmap.recycle();
				noDataBitmap = null;
			}

			int centerNoDataX = (viewWidth - scaledNoDataBitmap.getWidth()) / 2;
			canvas.drawBitmap(scaledNoDataBitmap, centerNoDataX, bottomY
					- noDataHeight, paint);

			paint.setTextSize(quickAddTextSize);

			String quickAddText = getLocalString(R.string.calendar_growth_quick_add);
			Rect bounds = new Rect();
			paint.getTextBounds(quickAddText, 0, quickAddText.length(), bounds);
			int centerY = bottomY - (bounds.bottom - bounds.top) - noDataHeight
					- 10;
			int centerX = (viewWidth - bounds.right - bounds.left) / 2;
			paint.setColor(colorQuickAddText);
			canvas.drawText(quickAddText, centerX, centerY, paint);

			// Uses the no-record string where drawNoData uses the no-height one, and is drawn
			// whatever the record date.
			String noRecordText = getLocalString(R.string.calendar_growth_no_record);
			paint.getTextBounds(noRecordText, 0, noRecordText.length(), bounds);
			centerY -= (bounds.bottom - bounds.top) + 10;
			centerX = (viewWidth - bounds.right - bounds.left) / 2;
			paint.setColor(colorNoRecordText);
			canvas.drawText(noRecordText, centerX, centerY, paint);
		}
	}

	private void drawBabyImage(Canvas canvas, int dateX) {
		if (bottomBitmap != null) {
			// The figure starts 10 pixels right of the ruler, with its feet on the chart baseline.
			float babyX = rulerWidth + 10;
			float bottomY = viewHeight - bottomBitmap.getHeight()
					+ bottomOffset;

			// If no resize had been needed both fields share one bitmap, so babyBitmap is nulled
			// to avoid reusing the recycled object and is decoded again below.
			if (needsBabyRefresh) {
				recycleBitmap(scaledBabyBitmap);
				if (babyBitmap == scaledBabyBitmap) {
					babyBitmap = null;
				}
				scaledBabyBitmap = null;
				needsBabyRefresh = false;
			}

			if (null == scaledBabyBitmap) {
				if (babyBitmap == null) {
					babyBitmap = BitmapFactory.decodeResource(getResources(),
							R.drawable.wincrm_img_cldr_growth_tree_baby);
				}

				if (babyBitmap != null){
					// Height is clamped to maxHeight only, then mapped over the baseline distance.
					// With baseline 635 and height 65: 635 * (65 - 20) / 90 = 317.5, so the figure
					// is 317 pixels tall and its width scales in the same ratio.
					float babyRealHeight = (babyHeight > maxHeight ? maxHeight : babyHeight);
					float babyHeightOnScreen = bottomY * (babyRealHeight - minHeight) / (maxHeight - minHeight);
					float scaledWidth = babyBitmap.getWidth() * babyHeightOnScreen
							/ babyBitmap.getHeight();
					if ((int) babyHeightOnScreen == babyBitmap
							.getHeight()) {
						scaledBabyBitmap = babyBitmap;
					} else {
						int scaledBabyWidth = (int) scaledWidth;
						// A height at or below minHeight gives zero or negative sizes, which
						// createScaledBitmap rejects, so each side is held at least 1 pixel.
						if (scaledBabyWidth <= 0) {
							scaledBabyWidth = 1;
						}
						int scaledBabyHeight = (int) babyHeightOnScreen;
						if (scaledBabyHeight <= 0) {
							scaledBabyHeight = 1;
						}
						// 等比例缩放宝宝图片
						scaledBabyBitmap = Bitmap.createScaledBitmap(babyBitmap,
								scaledBabyWidth, scaledBabyHeight,
								false);
					}
				}
			}

			if (null != babyBitmap && scaledBabyBitmap != babyBitmap) {
				babyBitmap.recycle();
				babyBitmap = null;
			}

			// 因为图片缩放后高度变了，需要重新调整起始位置
			int babyY = viewHeight - bottomBitmap.getHeight()
					- scaledBabyBitmap.getHeight() + bottomOffset;
			canvas.drawBitmap(scaledBabyBitmap, babyX, babyY, paint);

			float lineEndX = rulerWidth + 10 + scaledBabyBitmap.getWidth() + 10;
			paint.setColor(colorWeightLine);
			canvas.drawLine(rulerWidth, babyY, lineEndX, babyY, paint);

			String textHeight = String.valueOf(babyHeight);
			paint.setTextSize(heightValueTextSize);
			Rect bounds = new Rect();
			paint.getTextBounds(textHeight, 0, textHeight.length(), bounds);
			// The label is centred on the line but kept at y 15 or lower on screen so a figure
			// reaching the top does not clip its text.
			float heightTextY = (bounds.bottom - bounds.top) / 2 + babyY;
			heightTextY = heightTextY > 15 ? heightTextY : 15;
			canvas.drawText(textHeight, lineEndX + 5, heightTextY, paint);

			if (!isToday()) {
				drawTodayNoRecord(canvas);
			}
		}
	}

	private void drawTodayNoRecord(Canvas canvas) {
		// Draws at the top of the view: the no-record line with its baseline at its own height
		// plus 10, then quick-add one text height plus 10 below.
		paint.setTextSize(quickAddTextSize);

		String noRecordText = getLocalString(R.string.calendar_growth_today_no_record);
		Rect bounds = new Rect();
		paint.getTextBounds(noRecordText, 0, noRecordText.length(), bounds);
		int centerNoRecordY = bounds.bottom - bounds.top + 10;
		int centerNoRecordX = (viewWidth - bounds.right - bounds.left) / 2;
		paint.setColor(colorNoRecordText);
		canvas.drawText(noRecordText, centerNoRecordX, centerNoRecordY, paint);

		String quickAddText = getLocalString(R.string.calendar_growth_quick_add);
		paint.getTextBounds(quickAddText, 0, quickAddText.length(), bounds);
		int quickAddY = centerNoRecordY + (bounds.bottom - bounds.top + 10);
		int quickAddX = (viewWidth - bounds.right - bounds.left) / 2;
		paint.setColor(colorQuickAddText);
		canvas.drawText(quickAddText, quickAddX, quickAddY, paint);
	}

	private boolean isToday() {
		boolean isToday = false;
		// Expects yyyy-MM-dd and compares year, month and day with now; a string without three
		// numeric parts throws from the array index or parseInt. Null or empty returns false.
		if (!TextUtils.isEmpty(recordDate)) {
			Calendar today = Calendar.getInstance();
			Calendar date = TimeUtils.copyCalendar(today);
			String[] splits = recordDate.split("-");
			date.set(Calendar.YEAR, Integer.parseInt(splits[0]));
			date.set(Calendar.MONTH, Integer.parseInt(splits[1]) - 1);
			date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(splits[2]));
			if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& date.get(Calendar.MONTH) == today.get(Calendar.MONTH)
					&& date.get(Calendar.DAY_OF_MONTH) == today
							.get(Calendar.DAY_OF_MONTH)) {
				isToday = true;
			}
		}
		return isToday;
	}

	private void initBuffer() {
		viewWidth = getWidth();
		viewHeight = getHeight();
		// Created only once, at the size the view has on its first draw; later size changes reuse
		// this bitmap.
		if (cacheBitmap == null) {
			// 创建缓冲区位图
			cacheBitmap = Bitmap
					.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);

			// 将位图cacheBitmap装载到画笔bitmapCanvas
			bitmapCanvas = new Canvas(cacheBitmap);
		}
	}

	/**
	 * 底部区域绘制，重复N次填满整个底部
	 */
	private void drawBottomImage(Canvas bufferCanvas) {
		if (bottomBitmap != null) {
			int bottomY = viewHeight - bottomBitmap.getHeight();
			int totalWidth = viewWidth;
			int index = 0;
			// Ceiling division so the last tile covers leftover width: an 800 pixel view with 300
			// pixel tiles gives (800 + 299) / 300 = 3 tiles.
			int count = (totalWidth + bottomBitmap.getWidth() - 1)
					/ bottomBitmap.getWidth();
			while (index < count) {
				int x = index * bottomBitmap.getWidth();
				bufferCanvas.drawBitmap(bottomBitmap, x, bottomY, paint);
				index++;
			}
		}
	}

	/**
	 * 画背景网格线
	 */
	private void drawGrid(Canvas bufferCanvas) {
		if (bottomBitmap != null) {
			// 显示每个身高数值的手机区域高度
			int sectionHeight = viewHeight - bottomBitmap.getHeight()
					+ bottomOffset;
			int numberAreaY = 0;

			// 使用bufferCanvas，只绘制一次背景色
			// 左侧尺子背景填充色
			paint.setColor(colorBackground);
			bufferCanvas.drawRect(new Rect(0, numberAreaY, rulerWidth,
					numberAreaY + sectionHeight), paint);

			int rulerGradutionHeight = sectionHeight / segmentCount;
			// Without a height the dashed lines stop at the ruler and only the cm label is drawn.
			boolean isBabyInfo = (babyHeight > 0);

			paint.setStrokeWidth(1);
			DashPathEffect pe = new DashPathEffect(new float[] { 1, 3, 1, 3 }, 1);// 设置虚线的间隔和点的长度

			int x = 0;
			Path linesHoriPath = new Path();
			// 画水平线，i==0是cm
			for (int i = 0; i < segmentCount; i++) {
				int y = numberAreaY + i * rulerGradutionHeight;
				if (i > 0) {
					// 设置灰色的虚线
					paint.setColor(colorGridLine);
					paint.setStyle(Paint.Style.STROKE);

					linesHoriPath.moveTo(0, y);
					if (isBabyInfo) {
						linesHoriPath.lineTo(viewWidth, y);
					} else {
						linesHoriPath.lineTo(rulerWidth, y);
					}

					// The dash effect and stroke style are cleared before text, or the labels
					// would be drawn as dashed outlines.
					paint.setPathEffect(pe);
					bufferCanvas.drawPath(linesHoriPath, paint);
				}

				String number = null;

				// 画背景，i==0是cm
				if (i == 0) {
					number = "cm";

					paint.setColor(colorCmBand);
					bufferCanvas.drawRect(new Rect(x, y, x + rulerWidth, y
							+ rulerGradutionHeight), paint);
				} else if (isBabyInfo) {
					int value = maxHeight - stepValue * i;
					number = String.valueOf(value);
				}

				if (number == null) {
					continue;
				}

				paint.setTextSize(rulerTextSize);
				paint.setStyle(Paint.Style.FILL);
				paint.setPathEffect(null);

				paint.setTextAlign(Paint.Align.LEFT);
				Rect bounds = new Rect();
				paint.getTextBounds(number, 0, number.length(), bounds);
				int nx = x + (rulerWidth - bounds.right - bounds.left) / 2;
				int ny = (y + bounds.bottom - bounds.top) + 5;
				paint.setColor(colorGrayText);

				bufferCanvas.drawText(number, nx, ny, paint);
			}

			paint.setStyle(Paint.Style.FILL);
			paint.setPathEffect(null);

			if (isBabyInfo) {
				paint.setColor(colorTipBand);
				// 匹配身高的提示区域
				float top2 = valueToY(standardHeightHigh);
				float bottom2 = valueToY(standardHeightLow);
				bufferCanvas.drawRect(new RectF(0, top2, viewWidth, bottom2),
						paint);

				String tipText = getLocalString(R.string.calendar_growth_tree_tips);
				paint.setTextSize(tipTextSize);
				paint.setColor(colorTipText);
				Rect bounds = new Rect();
				paint.getTextBounds(tipText, 0, tipText.length(), bounds);
				bufferCanvas.drawText(tipText, (viewWidth
						- (bounds.right - bounds.left) - 5),
						bottom2 + (bounds.bottom - bounds.top), paint);
			}

			paint.setAlpha(255);
		}
	}

	/*
	 * 获取记录日期字符串：今天、昨天或格式化后的日期。
	 */
	private String getRecordDate() {
		// A difference of 0 shows the today string and 1 the yesterday string; otherwise the date
		// is formatted day first when the app uses that order, else with a null pattern handed to
		// TimeUtils.
		Calendar firstDay = Calendar.getInstance();
		Calendar date = TimeUtils.copyCalendar(firstDay);
		String[] splits = recordDate.split("-");
		date.set(Calendar.YEAR, Integer.parseInt(splits[0]));
		date.set(Calendar.MONTH, Integer.parseInt(splits[1]) - 1);
		date.set(Calendar.DAY_OF_MONTH, Integer.parseInt(splits[2]));
		int diffDays = TimeUtils.daysBetween(firstDay.getTime(),
				date.getTime());
		String dateStr;
		if (diffDays == 0) {
			dateStr = getLocalString(R.string.calendar_today);
		} else if (diffDays == 1) {
			dateStr = getLocalString(R.string.calendar_yestday);
		} else {
			String pattern = null;
			if (AppContext.isDayFirstFormat()) {
				pattern = "d/M/yyyy";
			}
			dateStr = TimeUtils.formatDate(date.getTime(), pattern);
		}
		return dateStr;
	}

	/*
	 * 根据月龄设置身高、体重的参考范围值。
	 */
	private void setInfoScope(int days) {
		// Months without an entry in monthStandards, which holds 0 to 12, leave the previous
		// ranges in place; male uses the primary getters, female the Alt ones.
		int monthAge = GrowthRecordManager.getInstance().getMonthAge(
				birthDate, days);
		GrowthStandard gs = monthStandards.get(monthAge);
		if (gs != null) {
			if (isMale) {
				standardHeightHigh = gs.getHeightHigh();
				standardHeightLow = gs.getHeightLow();
				standardWeightHigh = gs.getWeightHigh();
				standardWeightLow = gs.getWeightLow();
			} else {
				standardHeightHigh = gs.getHeightHighAlt();
				standardHeightLow = gs.getHeightLowAlt();
				standardWeightHigh = gs.getWeightHighAlt();
				standardWeightLow = gs.getWeightLowAlt();
			}
		}
	}

	public float valueToY(float itemValue) {
		// minHeight lands on the baseline and maxHeight at y 0. With baseline 635, a value of 65
		// gives 635 - 45 * 635 / 90 = 317.5. Needs bottomBitmap decoded.
		float sectionHeight = viewHeight - bottomBitmap.getHeight()
				+ bottomOffset;
		return sectionHeight - (itemValue - minHeight) * sectionHeight
				/ (maxHeight - minHeight);
	}

	@SuppressLint("UseSparseArrays")
	public void init() {
		rulerTextSize = ScreenUtils.spToPx(getContext(), 10);
		quickAddTextSize = ScreenUtils.spToPx(getContext(), 14);
		dateTextSize = ScreenUtils.spToPx(getContext(), 11);
		heightValueTextSize = tipTextSize = ScreenUtils.spToPx(getContext(), 10);
		paint = new Paint();
		paint.setAntiAlias(true);

		isMale = true;

		// 初始化各月龄的参考范围
		monthStandards = new HashMap<Integer, GrowthStandard>();
		GrowthStandard gs;
		for (int i = 0; i <= 12; i++) {
			gs = new GrowthStandard(i);
			monthStandards.put(i, gs);
		}

		minHeight = 20;
		maxHeight = 110;
		stepValue = 10;

		needsRedraw = true;
		needsBabyRefresh = false;
		rulerWidth = 60;
		// 计算一共可以分成多少个
		segmentCount = (maxHeight - minHeight) / stepValue;

		// Decoded here because drawGrid, valueToY and the layout helpers all read its height.
		bottomBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.wincrm_img_cldr_growth_tree_bottom);
		// The baseline sits 35 pixels below the ground image's top edge, so the figure stands
		// inside the drawn ground.
		bottomOffset = 35;
	}

	public void setSize(int width, int height) {
		// Needs layout params already set, as when inflated into a parent; the size applies on the
		// next layout pass.
		ViewGroup.LayoutParams layoutParam = getLayoutParams();
		layoutParam.height = height;
		layoutParam.width = width;
		this.setLayoutParams(layoutParam);
	}

	public void setData(String birthday, String recordDay, String gender) {
		// Only a new record date or gender sets needsRedraw; the reference ranges are recomputed
		// on every call.
		if (recordDate == null || !recordDate.equals(recordDay)) {
			needsRedraw = true;
			recordDate = recordDay;
		}

		birthDate = birthday;
		if (birthDate == null) {
			birthDate = "2013-05-04";
		}

		boolean isM = true;
		if (gender != null) {
			// Gender "1" or null means male; any other string means female.
			isM = gender.equals("1");
		}

		if (isM != isMale) {
			isMale = isM;
			needsRedraw = true;
		}

		setInfoScope(GrowthRecordManager.getInstance().getDayOf(birthDate,
				recordDay));
	}

	/**
	 * Activity不需要再显示时，需要手动调用该方法释放资源
	 */
	public void releaseBitmaps() {
		// Recycles every bitmap without nulling the fields, so the view must not be drawn
		// afterwards.
		recycleBitmap(bottomBitmap);
		recycleBitmap(scaledBabyBitmap);
		recycleBitmap(babyBitmap);
		recycleBitmap(cacheBitmap);
		recycleBitmap(scaledNoDataBitmap);
		recycleBitmap(noDataBitmap);
	}

	/**
	 * 获取背景（底部）高度
	 * 
	 * @return 背景（底部）高度
	 */
	public int getBottomHeight() {
		if (bottomBitmap != null) {
			// Height of the ground image below the chart baseline; 100 when the image failed to
			// decode.
			return bottomBitmap.getHeight() - bottomOffset;
		} else {
			return 100;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		initBuffer();

		if (needsRedraw) {
			bitmapCanvas.drawColor(Color.WHITE);

			// 绘制网格
			drawGrid(bitmapCanvas);

			// 绘制底部区域
			drawBottomImage(bitmapCanvas);

			// Any height or weight shows the info text, with the placeholder beside it for weight
			// only or the scaled figure when a height exists; with neither, the centred no-record
			// prompt appears.
			if (babyHeight > 0 || babyWeight > 0) {
				int dateX = drawInfoText(bitmapCanvas);
				if (babyHeight <= 0) {
					drawNoData(bitmapCanvas, dateX);
				} else {
					drawBabyImage(bitmapCanvas, dateX);
				}

			} else {
				// 没有身高和体重记录
				drawNoRecordPrompt(bitmapCanvas);
			}

			// Until a setter sets it again, onDraw only copies the cached bitmap.
			needsRedraw = false;
		}

		canvas.drawBitmap(cacheBitmap, 0, 0, paint);
	}

	/**
	 * 设置对应日期的身高
	 * 
	 * @param baby
	 *            baby height，身高
	 */
	public void setBabyHeight(float baby) {
		// Exact float comparison: any change forces both a redraw and a newly scaled figure.
		if (babyHeight != baby) {
			babyHeight = baby;
			// 身高变化了，需要刷新小朋友图片大小
			needsRedraw = true;
			needsBabyRefresh = true;
		}
	}

	public void setBabyWeight(float weight) {
		// Weight only affects text, so unlike setBabyHeight it does not rescale the figure.
		if (babyWeight != weight) {
			babyWeight = weight;
			needsRedraw = true;
		}
	}
}
