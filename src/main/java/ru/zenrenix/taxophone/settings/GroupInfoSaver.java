/*
 * Adapts GroupManager.saveInfo to an RxJava Function. apply casts its argument to VtmGroupInfo,
 * stores it through the manager and passes the same object downstream; loadInfo uses it as its map
 * step.
 */
package ru.zenrenix.taxophone.settings;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGroupInfo;

public final class GroupInfoSaver implements Function {
    public final GroupManager manager;

    public GroupInfoSaver(GroupManager groupManager) {
        this.manager = groupManager;
    }

    @Override
    public final Object apply(Object obj) {
        GroupManager groupManager = this.manager;
        VtmGroupInfo vtmGroupInfo = (VtmGroupInfo) obj;
        groupManager.saveInfo(vtmGroupInfo);
        return vtmGroupInfo;
    }
}
