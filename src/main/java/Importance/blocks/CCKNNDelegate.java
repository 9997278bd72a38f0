/*
 * Callback that returns the batch provider to use for a given model type.
 */
package Importance.blocks;

import Importance.enums.CCImportanceModelType;
import Importance.objects.CCImportanceBatchProvider;

public interface CCKNNDelegate {

    CCImportanceBatchProvider getBatcherForType(CCImportanceModelType type);

}
