package kd.pmgt.pmsc.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * Base of the project operation plugins.
 */
public abstract class AbstractPmscOperationServicePlugin extends AbstractOperationServicePlugIn {
}
