package org.quatetix.views;

/**
 * Index is a float, so callers may pass positions between items.
 */
public interface IDegreeProvider {
  
  /**
   * 设置每个坐标,角度
   * 
   * @param totalCount 总共数
   * @param index 序号
   * @return 结果
   */
	public float[] getDegrees(int totalCount, float index);
}
