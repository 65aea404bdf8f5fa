/*
 * Registers a single INVCatalogBeforeDeleteItemEP instance with the shared extension point
 * registry, under the before-delete-item extension point name, when the module initializes.
 */
package com.pelmevel.inv.core.initializer;

import com.pelmevel.inv.business.extensions.impl.ycm.INVCatalogBeforeDeleteItemEP;
import com.pelmevel.ycp.core.YCPExtensionPointRegistry;
import com.pelmevel.yfc.mdm.YFCModuleInitializer;

public class INVExtensionPointInitializer implements YFCModuleInitializer {
	public void initialize()
	{
		YCPExtensionPointRegistry epr = YCPExtensionPointRegistry.getInstance();

		epr.registerExtension ("com.pelmevel.ycm.ep.beforeDeleteItem", new INVCatalogBeforeDeleteItemEP());
	}
}
