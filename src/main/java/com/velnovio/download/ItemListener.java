/*
 * Callback that ItemManager invokes with a job and whether it was added.
 */
package com.velnovio.download;

import com.velnovio.model.Job;

public interface ItemListener
{
    void onItemChanged(Job job, boolean adding);
}
