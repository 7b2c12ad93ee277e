/*
 * Runs the report form unchanged but submits it to FatieDialog instead.
 */
package com.example.xingtai110.fatie;

import com.example.xingtai110.report.ReportActivity;

/**
 * 发帖：与举报相同的表单，提交后交给 FatieDialog
 */
public class FatieActivity extends ReportActivity {

	@Override
	protected Class<?> getDialogClass() {
		return FatieDialog.class;
	}
}
