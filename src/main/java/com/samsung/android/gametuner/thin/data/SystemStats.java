/*
 * Holds one sample of frame rate and CPU, GPU and memory usage for the system and the current
 * process, as plain public float fields.
 */
package com.samsung.android.gametuner.thin.data;

public class SystemStats {
	public float current_fps;
	public float current_cpu_usage_ratio;
	public float current_gpu_usage_ratio;
	public float current_mem_usage;
	public float current_mem_usage_ratio;
	public float current_process_cpu_usage_ratio;
	public float current_process_memory_usage;
	public float current_process_memory_usage_ratio;
}
