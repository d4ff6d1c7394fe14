/*
 * Lets Dagger build a TimeLineAgregator and fill its five injected fields. attach looks up one
 * binding per field by its type-name key, getDependencies reports those bindings as
 * member-injection dependencies, and get creates the object with its no-argument constructor
 * before injectMembers copies each binding's value into the matching field. attach must run before
 * get or injectMembers, because until then every binding field is null.
 */
package com.brivivel.android.app.providers;

import android.content.SharedPreferences;

import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class TimeLineAgregator$$InjectAdapter extends Binding<TimeLineAgregator> implements Provider<TimeLineAgregator>, MembersInjector<TimeLineAgregator> {
  private Binding<ReactiveDataFacade> mReactiveDataFacade;
  private Binding<SocialProvider> mSocialProvider;
  private Binding<TimeLineCustomItemsProvider> mCustomItemsProvider;
  private Binding<SharedPreferences> mPreferences;
  private Binding<ObjectMapper> mMapper;

  public TimeLineAgregator$$InjectAdapter() {
    // The first key is the one used to provide new instances and the second the one used to inject
    // into an existing instance; false marks the binding as not a singleton, so each get builds a
    // fresh object.
    super("com.brivivel.android.app.providers.TimeLineAgregator", "members/com.brivivel.android.app.providers.TimeLineAgregator", false, TimeLineAgregator.class);
  }

  @Override
  public void attach(Linker linker) {
    // The requester class passed with each key names TimeLineAgregator as the type that needs the
    // binding.
    mReactiveDataFacade = (Binding<ReactiveDataFacade>) linker.requestBinding("com.brivivel.android.app.providers.ReactiveDataFacade", TimeLineAgregator.class, getClass().getClassLoader());
    mSocialProvider = (Binding<SocialProvider>) linker.requestBinding("com.brivivel.android.app.providers.SocialProvider", TimeLineAgregator.class, getClass().getClassLoader());
    mCustomItemsProvider = (Binding<TimeLineCustomItemsProvider>) linker.requestBinding("com.brivivel.android.app.providers.TimeLineCustomItemsProvider", TimeLineAgregator.class, getClass().getClassLoader());
    mPreferences = (Binding<SharedPreferences>) linker.requestBinding("android.content.SharedPreferences", TimeLineAgregator.class, getClass().getClassLoader());
    mMapper = (Binding<ObjectMapper>) linker.requestBinding("com.fasterxml.jackson.databind.ObjectMapper", TimeLineAgregator.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into the get set, since the constructor
    // takes no arguments and all five dependencies arrive only through field assignment.
    injectMembersBindings.add(mReactiveDataFacade);
    injectMembersBindings.add(mSocialProvider);
    injectMembersBindings.add(mCustomItemsProvider);
    injectMembersBindings.add(mPreferences);
    injectMembersBindings.add(mMapper);
  }

  @Override
  public TimeLineAgregator get() {
    TimeLineAgregator result = new TimeLineAgregator();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TimeLineAgregator object) {
    object.mReactiveDataFacade = mReactiveDataFacade.get();
    object.mSocialProvider = mSocialProvider.get();
    object.mCustomItemsProvider = mCustomItemsProvider.get();
    object.mPreferences = mPreferences.get();
    object.mMapper = mMapper.get();
  }
}
