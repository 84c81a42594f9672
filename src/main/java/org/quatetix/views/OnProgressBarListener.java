package org.quatetix.views;

/**
 * Implemented by callers that react to progress bar changes.
 */
public interface OnProgressBarListener {
	
	/**
	 * 进度条的进度发生改变时触发此方法
	 * @param progress 当前进度值
	 * @param max 进度条的最大值
	 * 
	 */
	public void onProgressChange(int progress, int max);
	
}
